package com.sollavo.core.requests;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads a file with the user's email and message to the radio backend ({server}/api/{type}, multipart form) and
 * tells the listener how it went, on OkHttp's thread.
 */
public class FilesUploader {

    /**
     * One client serves every upload, so all uploads share its connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final MediaType TEXT = MediaType.get("text/plain; charset=utf-8");

    public enum Type {
        REPORT
    }

    public interface OnResponseListener {
        void onFailure();

        void onSuccess(Response response);
    }

    private final Type type;
    private final OnResponseListener listener;

    public FilesUploader(Type type, OnResponseListener listener) {
        this.type = type;
        this.listener = listener;
    }

    public void sendReport(String filePath, String email, String message) {
        File file = new File(filePath);
        // The file goes as text/plain under its own name, whatever its content.
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("email", email)
                .addFormDataPart("message", message)
                .addFormDataPart("file", file.getName(), RequestBody.create(TEXT, file))
                .build();
        // The type's lower-case name picks the endpoint, so REPORT posts to {server}/api/report.
        // Locale.ROOT keeps that mapping the same under every device locale.
        String url = AppConfigDataStore.getInstance().getServerUrl() + "/api/" + type.name().toLowerCase(Locale.ROOT);
        Logger.logD("FilesUploader: " + url);
        // Both callbacks run on OkHttp's thread, not the main thread, so a listener must switch
        // threads before touching the UI.
        client.newCall(new Request.Builder().url(url).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.logE("FilesUploader: upload failed", e);
                listener.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The response is closed once the listener returns, so onSuccess must read the
                // body before it returns.
                try (Response done = response) {
                    if (done.isSuccessful()) listener.onSuccess(done);
                    else listener.onFailure();
                }
            }
        });
    }
}
