/*
 * Sends request objects to the server as JSON and hands back the replies asynchronously. toJson
 * turns an object into org.json values by reflection. request joins baseUrl and the path, then
 * enqueues the call on one shared OkHttpClient. deliver posts the outcome to the main handler.
 * Both failed and completed calls reach the callback as a Response whose action is the path, so a
 * null body is the only sign of failure. A non-2xx status still counts as a reply and carries its
 * body.
 */
package network;

import analytics.upload.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;

import app.ads.sdk.AppContextHolder;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import protocol.Response;
import socket.ResponseCallback;

/**
 * Client of the game's server: posts a request object as JSON to base URL + path with OkHttp and
 * hands the reply to the callback on the main thread (body null when the request failed).
 * The base URL is a setting (setBaseUrl), never a fixed address.
 */
public class ApiClient {
    private static final String TAG = "ApiClient";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final ApiClient instance = new ApiClient();
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Volatile, so a base set on one thread is seen by the threads that build requests. While it
     * is empty, the URL is the path alone; the builder rejects that if it is not a full URL, and
     * request then returns false.
     */
    private volatile String baseUrl = "";

    private ApiClient() {
    }

    public static ApiClient getInstance() {
        return instance;
    }

    public void setBaseUrl(String url) {
        baseUrl = url == null ? "" : url;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public boolean post(String path, Object request, ResponseCallback callback) {
        return request(path, request, callback, false);
    }

    /** Returns whether the request was sent. The flag is false at every call site; its meaning is not known. */
    public boolean request(final String path, Object request, final ResponseCallback callback, boolean flag) {
        // The base and the path are joined as they are, with no slash added or removed. A null
        // path adds nothing.
        final String url = baseUrl + (path == null ? "" : path);
        Request httpRequest;
        try {
            // A null request becomes JSONObject.NULL, whose text is "null", so that text is what
            // gets posted as the body.
            String json = String.valueOf(toJson(request));
            Logger.debug(TAG, "post " + url + " " + json);
            httpRequest = new Request.Builder().url(url).post(RequestBody.create(json, JSON)).build();
        } catch (Exception e) {
            Logger.error(TAG, "request not sent to " + url + ": " + e);
            return false;
        }
        client.newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error(TAG, "request failed " + url + ": " + e);
                deliver(callback, new Response(path, null));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                String body;
                // The body is read in full and the response closed in finally, before delivery, so
                // callbacks never hold an open connection.
                try {
                    body = response.body() == null ? null : response.body().string();
                } finally {
                    response.close();
                }
                // The status code is only logged; a 404 or 500 reply is delivered with its body
                // like any other.
                Logger.debug(TAG, "reply " + response.code() + " " + url + " " + body);
                deliver(callback, new Response(path, body));
            }
        });
        return true;
    }

    private static void deliver(final ResponseCallback callback, final Response response) {
        if (callback == null) {
            return;
        }
        // OkHttp calls back on its own threads; posting to the main handler moves delivery to the
        // main thread.
        AppContextHolder.getMainHandler().post(new Runnable() {
            public void run() {
                callback.onResponse(response);
            }
        });
    }

    /** JSON form of a request: a String, number, boolean or org.json value as is, a Collection as an array, else the object's public instance fields. */
    static Object toJson(Object value) throws Exception {
        if (value == null) {
            return JSONObject.NULL;
        }
        // These types pass through untouched. A Map is not among them, so it falls through to the
        // field walk below.
        if (value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        JSONObject obj = new JSONObject();
        // getFields lists public fields only, inherited ones included; private fields are never
        // sent. Example: a ConsumeRequest with id 7 becomes {"id":7}.
        for (Field field : value.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            Object fieldValue = field.get(value);
            // Null fields are left out rather than sent as null. Nested objects recurse, so a
            // FeatureGate becomes {"payload":{...}}.
            if (fieldValue != null) {
                obj.put(field.getName(), toJson(fieldValue));
            }
        }
        return obj;
    }
}
