/*
 * Subclasses override getMethod and getBody to send something other than a bodiless GET. run does
 * the whole exchange on one thread: build the URL, pick the Authorization header, write any body,
 * read the status, decode a 2xx answer by operation type, then call one callback method. An
 * accepted credential check stores its header in CredentialsCache, and authorization reads that
 * header for every other request. Authenticated calls therefore carry credentials only after a
 * verification has succeeded.
 */
package com.valtenor.sdk;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * A request to the SDK's cloud API. execute() sends it on OperationExecutor.EXECUTOR to the base
 * URL held by the system property valtenor.api.url (read at each send) followed by the path, with
 * the params as the query. A 2xx answer is decoded with JsonCodec into a Bundle under the keys the
 * callers read; any other status, a broken answer or no answer reaches onFailure.
 */
class OperationRequest extends BCOperation implements Runnable {
    private static final String TAG = "OperationRequest";
    public static final String API_URL_PROPERTY = "valtenor.api.url";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Appended to the base URL with no separator added, so either the base URL or the path must
     * carry the slash.
     */
    private String path;
    private Map<String, String> params;
    /**
     * Must be set before run, which calls it without a null check.
     */
    private OperationCallback callback;

    public void setPath(String path) {
        this.path = path;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public void setCallback(OperationCallback callback) {
        this.callback = callback;
    }

    /**
     * Always uses the shared executor; CachedFetchOperation's execute can choose another one.
     */
    public void execute() {
        OperationExecutor.EXECUTOR.execute(this);
    }

    protected String getMethod() {
        return "GET";
    }

    protected JSONObject getBody() {
        return null;
    }

    @Override
    public void run() {
        // Stays 0 when the failure happens before a response code is read, so the BCError then
        // carries status 0.
        int status = 0;
        Bundle bundle = null;
        BCError error = null;
        try {
            // Read on every run, so a property set later applies to the next request.
            String baseUrl = System.getProperty(API_URL_PROPERTY);
            if (StringUtils.isNullOrEmpty(baseUrl)) {
                throw new IOException("no API base URL: the system property " + API_URL_PROPERTY + " is not set");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path + query()).openConnection();
            connection.setRequestMethod(getMethod());
            connection.setRequestProperty("Accept", "application/json");
            // Computed once and reused below, so the credentials saved after verification are
            // exactly the ones that were sent.
            String authorization = authorization();
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            JSONObject body = getBody();
            if (body != null) {
                // Output is enabled only when there is a body; this base class's GET sends none.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes(UTF_8));
                out.close();
            }
            // getResponseCode sends the request if it has not gone yet and blocks until the status
            // line arrives.
            status = connection.getResponseCode();
            AppLogger.logger.debug(TAG, "%s %s -> %d", getMethod(), path, status);
            // Any status outside 200 to 299, for example 404, becomes a BCError with the server's
            // reason phrase, and the body is not read.
            if (status < 200 || status > 299) {
                error = new BCError(status, connection.getResponseMessage());
            } else {
                // A body that is not valid JSON throws here and is reported through the catch as a
                // failure.
                bundle = toBundle(new JsonParser().parse(read(connection.getInputStream())));
                // Runs only after toBundle has decoded the answer, so a 2xx reply with a broken
                // body saves nothing.
                if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_VERIFY_CREDENTIALS) {
                    // Later requests are made as the person whose credentials were accepted.
                    DataManager.getInstance().getCredentialsCache().save(authorization);
                }
            }
        } catch (Exception e) {
            // Any exception, including a missing base URL or a decoding error, is logged and
            // becomes a failure carrying the status seen so far.
            AppLogger.logger.warn(TAG, "%s %s failed: %s", getMethod(), path, e);
            error = new BCError(status, e.toString());
        }
        // Exactly one of onFailure and onSuccess runs, on the executor thread, after all the
        // connection work is done.
        if (error != null) {
            callback.onFailure(this, error);
        } else {
            callback.onSuccess(this, bundle);
        }
    }

    /**
     * The map's iteration order decides the parameter order. Keys and values are form-encoded, so
     * a space becomes + and & becomes %26. For example, {limit=5} gives ?limit=5.
     */
    private String query() throws IOException {
        if (params == null || params.isEmpty()) {
            return "";
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // The first entry gets '?' because the builder is still empty, and every later one
            // gets '&'.
            query.append(query.length() == 0 ? '?' : '&')
                    .append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return query.toString();
    }

    /**
     * Verifying credentials sends the user name and password set on the account manager; every
     * other request sends the credentials cached once they were accepted, if any.
     */
    private String authorization() {
        if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_VERIFY_CREDENTIALS) {
            BCAccountManager manager = BCAccountManager.getInstance();
            String credentials = manager.getUserName() + ":" + manager.getPassword();
            // NO_WRAP keeps the Base64 on one line, since a newline would break the header. For
            // example, user:pw gives Basic dXNlcjpwdw==.
            return "Basic " + Base64.encodeToString(credentials.getBytes(UTF_8), Base64.NO_WRAP);
        }
        // Null when nothing is cached or it cannot be decrypted; no Authorization header is sent
        // then.
        return DataManager.getInstance().getCredentialsCache().getAuthorization();
    }

    private Bundle toBundle(JsonElement root) {
        Bundle bundle = new Bundle();
        // An operation type with no case here leaves the bundle empty, yet the request still
        // succeeds.
        switch (getOperationType()) {
            case BC_OPERATION_TYPE_VERIFY_APP_WITH_TOKEN:
                bundle.putParcelable("ValteNorSDK_APP", decode(root, BCAppInternal.class));
                break;
            case BC_OPERATION_TYPE_VERIFY_CREDENTIALS:
                bundle.putParcelable("ValteNorSDK_PERSON", decode(root, BCPerson.class));
                break;
            case BC_OPERATION_TYPE_GET_PLATFORM_TYPES:
                bundle.putParcelableArrayList("ValteNorSDK_PLATFORM_TYPES", list(root, BCPlatformType[].class));
                break;
            case BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES:
                bundle.putParcelableArrayList("ValteNorSDK_BEACON_LOUDNESSES", list(root, BCBeaconLoudness[].class));
                break;
            case BC_OPERATION_TYPE_GET_TARGET_SPEEDS:
                bundle.putParcelableArrayList("ValteNorSDK_TARGET_SPEEDS", list(root, BCTargetSpeed[].class));
                break;
            case BC_OPERATION_TYPE_GET_SITE_ACCESS_TYPES:
                bundle.putParcelableArrayList("ValteNorSDK_SITE_ACCESS_TYPES", list(root, BCSiteAccessType[].class));
                break;
            case BC_OPERATION_TYPE_GET_BEACON_MODES:
                bundle.putParcelableArrayList("ValteNorSDK_BEACON_MODES", list(root, BCBeaconMode[].class));
                break;
            case BC_OPERATION_TYPE_GET_BEACONS:
                bundle.putParcelableArrayList("ValteNorSDK_BEACONS", list(root, BCBeaconInternal[].class));
                break;
            case BC_OPERATION_TYPE_GET_SITES:
                bundle.putParcelableArrayList("ValteNorSDK_SITES", list(root, BCSiteInternal[].class));
                break;
            case BC_OPERATION_TYPE_GET_APP_TOKEN:
                // The answer must be a JSON value Gson can read as a String, not an object.
                bundle.putString("ValteNorSDK_APP_TOKEN", decode(root, String.class));
                break;
            case BC_OPERATION_TYPE_GET_APP_INSIGHTS:
                bundle.putParcelable("ValteNorSDK_APP_INSIGHTS", decode(root, BCAppInsights.class));
                break;
        }
        return bundle;
    }

    /**
     * For example, an answer that is JSON null fails here instead of putting null into the bundle.
     */
    private static <T> T decode(JsonElement root, Class<T> type) {
        T value = JsonCodec.getInstance().fromJson(root, type);
        if (value == null) {
            throw new JsonParseException("empty answer where " + type.getSimpleName() + " was expected");
        }
        return value;
    }

    private static <T extends Parcelable> ArrayList<T> list(JsonElement root, Class<T[]> type) {
        // Copied into an ArrayList because putParcelableArrayList takes an ArrayList and
        // Arrays.asList returns a fixed-size view.
        return new ArrayList<>(Arrays.asList(decode(root, type)));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // read returns -1 only at the end of the stream, so the whole body is collected in
        // 4096-byte chunks.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        // Decoded as UTF-8 whatever charset the response declares.
        return new String(out.toByteArray(), UTF_8);
    }
}
