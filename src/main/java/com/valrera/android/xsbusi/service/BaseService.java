/*
 * Base for services that POST JSON to the game server and receive the answers on the main thread.
 * request runs each call on a shared thread pool. It checks the HTTP status, then the body's
 * "code", and only then parses the whole body into the target type. Each outcome is posted to the
 * main looper as onSuccess, onError or onFailure. checkConfigUpdate uses this to fill config from
 * the subclass's getRequestAction, then calls the onUpdateConfigSuccess or onUpdateConfigFailOver
 * hook that subclasses override. Because callbacks are posted, nothing is delivered until the main
 * looper runs.
 */
package com.valrera.android.xsbusi.service;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valrera.android.xsbusi.XSBusi;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A service that talks to the game's server, and keeps the config of type T that it loads.
 */
public class BaseService<T> {
    /**
     * Shared by all services; a cached pool starts a new thread whenever none is idle, so
     * concurrent requests don't wait for each other.
     */
    private static final ExecutorService NETWORK = Executors.newCachedThreadPool();
    /**
     * Applied separately to connecting and to reading, so a server that accepts a connection but
     * never answers fails after about 15 seconds of reading.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Null until the first successful load; written only on the main thread, in
     * checkConfigUpdate's onSuccess.
     */
    protected T config;

    /**
     * Answers of a request, delivered on the main thread.
     */
    public interface Callback<R> {
        void onSuccess(String action, R data, String extra);

        /** No answer, an HTTP error or an unreadable body: errorCode is the HTTP status or -1. */
        void onFailure(String action, int errorCode, String msg);

        /** The server answered with a non-zero code. */
        void onError(String action, String errorCode, String msg);
    }

    /**
     * The action that loads this service's config; none in the base.
     */
    public String getRequestAction() {
        return null;
    }

    public Map<String, Object> getRequestParams() {
        return new HashMap<>();
    }

    /**
     * True only while no config has loaded; a loaded config never expires here.
     */
    public boolean isExpired() {
        return config == null;
    }

    public void onUpdateConfigSuccess() {
    }

    public void onUpdateConfigFailOver() {
    }

    /**
     * Loads the config from getRequestAction(), as the type that this service gives BaseService.
     */
    public void checkConfigUpdate() {
        // Reads T from the subclass's declaration, e.g. AppConfigV2 for InitConfigService extends
        // BaseService<AppConfigV2>. On a plain BaseService, or a subclass that doesn't name T, the
        // cast throws ClassCastException.
        Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        request(getRequestAction(), getRequestParams(), type, new Callback<T>() {
            @Override
            public void onSuccess(String action, T data, String extra) {
                // config is set before the hook runs, so onUpdateConfigSuccess can read the new
                // value.
                config = data;
                onUpdateConfigSuccess();
            }

            @Override
            public void onFailure(String action, int errorCode, String msg) {
                // A failed request leaves config unchanged and reaches the same hook as a non-zero
                // code.
                onUpdateConfigFailOver();
            }

            @Override
            public void onError(String action, String errorCode, String msg) {
                onUpdateConfigFailOver();
            }
        });
    }

    /**
     * POSTs params as JSON to the server's address plus action, off the main thread. The answer
     * is parsed into the callback's type argument.
     */
    protected <R> void postRequest(String action, Map<String, Object> params, Callback<R> callback) {
        // Takes R from the callback's first implemented interface, so the callback must be a
        // class, usually anonymous, that implements Callback with a concrete type argument.
        Type type = ((ParameterizedType) callback.getClass().getGenericInterfaces()[0]).getActualTypeArguments()[0];
        request(action, params, type, callback);
    }

    private <R> void request(final String action, Map<String, Object> params, final Type type,
                             final Callback<R> callback) {
        // Serialized on the calling thread, before the work moves to the pool.
        final String body = JSON.toJSONString(params);
        final String url = XSBusi.getServerUrl() + action;
        // Bound to the main looper whatever thread calls request, so each callback runs on the
        // main thread.
        final Handler main = new Handler(Looper.getMainLooper());
        NETWORK.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    int status = connection.getResponseCode();
                    // Any status other than 200 counts as a failure, with that status as
                    // errorCode, and the body is not read.
                    if (status != HttpURLConnection.HTTP_OK) {
                        deliverFailure(status, "HTTP " + status);
                        return;
                    }
                    final String answer;
                    try (InputStream in = connection.getInputStream()) {
                        answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                    // The body is parsed loosely first, only to read code, so a missing code reads
                    // as 0 and counts as success. A body that isn't a JSON object throws and ends
                    // as failure -1.
                    final JSONObject frame = JSON.parseObject(answer);
                    final int code = frame.getIntValue("code");
                    // A non-zero code goes to onError as a string, e.g. -1 becomes "-1", and the
                    // body is not parsed further.
                    if (code != 0) {
                        final String msg = frame.getString("msg");
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(action, String.valueOf(code), msg);
                            }
                        });
                        return;
                    }
                    // Parsed a second time, into the full target type; the raw body also goes to
                    // the callback as extra.
                    final R data = JSON.parseObject(answer, type);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(action, data, answer);
                        }
                    });
                } catch (Exception e) {
                    // Connection, timeout and parse errors all end here, as errorCode -1 with the
                    // exception's text.
                    deliverFailure(-1, String.valueOf(e));
                }
            }

            // Posts the failure so that onFailure, like the other two outcomes, runs on the main
            // thread.
            private void deliverFailure(final int errorCode, final String msg) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(action, errorCode, msg);
                    }
                });
            }
        });
    }
}
