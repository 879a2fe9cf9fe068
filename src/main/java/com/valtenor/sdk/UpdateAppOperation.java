package com.valtenor.sdk;

import org.json.JSONObject;

/**
 * Sends the app's new properties as the JSON body of a PUT to its path.
 */
class UpdateAppOperation extends OperationRequest {
    private JSONObject body;

    public void setBody(JSONObject body) {
        this.body = body;
    }

    @Override
    protected String getMethod() {
        return "PUT";
    }

    @Override
    protected JSONObject getBody() {
        return body;
    }
}
