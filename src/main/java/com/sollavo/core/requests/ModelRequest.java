package com.sollavo.core.requests;

import android.os.Handler;
import android.os.Looper;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.utils.Logger;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A request to the radio backend: it posts its arguments to {server}/api/{type} and builds its model from the
 * JSON answer. The handler is called on the main thread.
 */
public abstract class ModelRequest {

    public interface ResponseHandler {
        void onSuccess(ModelRequest request, Model model);

        void onFailure(ModelRequest request, Throwable error, String message);
    }

    /**
     * Shared by all requests, so they share one connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public abstract Model createModel(JSONObject jsonObject);

    public abstract JSONObject getRequestArguments();

    public abstract String getRequestType();

    public abstract ModelRequest copyFresh();

    /** The key a data store keeps the answer under: the request type, unless the request says otherwise. */
    public String getKey() {
        return getRequestType();
    }

    public void send(final ResponseHandler handler) {
        // Made on each send; every answer reaches the handler through it on the main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final String url = AppConfigDataStore.getInstance().getServerUrl() + "/api/" + getRequestType();
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, getRequestArguments().toString()))
                .build();
        Logger.logD("ModelRequest: " + url);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mainHandler.post(() -> fail(handler, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        // A non-2xx status takes the failure path with the code in the message,
                        // e.g. "HTTP 500 from {server}/api/onPlay".
                        throw new IOException("HTTP " + response.code() + " from " + url);
                    }
                    // Built on OkHttp's thread. A body that is not a JSON object throws, and so
                    // does any exception from createModel; both reach fail.
                    final Model model = createModel(new JSONObject(response.body().string()));
                    mainHandler.post(() -> {
                        // With a null handler the model is dropped.
                        if (handler != null) handler.onSuccess(ModelRequest.this, model);
                    });
                } catch (final Exception e) {
                    mainHandler.post(() -> fail(handler, e));
                } finally {
                    // Closed on every path, including after the HTTP error throw, so the
                    // connection is released.
                    response.close();
                }
            }
        });
    }

    public void send() {
        send(null);
    }

    private void fail(ResponseHandler handler, Exception e) {
        Logger.logE("ModelRequest: " + getRequestType() + " failed", e);
        // A failure is logged even when there is no handler.
        if (handler != null) handler.onFailure(this, e, e.getMessage());
    }
}
