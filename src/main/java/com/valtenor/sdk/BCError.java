package com.valtenor.sdk;

/**
 * A failed request: the HTTP status code of the answer (0 when no answer arrived) and a message.
 */
public class BCError {
    private final int statusCode;
    private final String message;

    public BCError(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return "BCError{statusCode=" + statusCode + ", message=" + message + "}";
    }
}
