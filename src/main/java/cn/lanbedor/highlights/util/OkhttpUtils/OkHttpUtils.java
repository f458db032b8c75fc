/*
 * Sends asynchronous GET requests through one shared OkHttpClient and hands results to a
 * StringCallback on the main thread. get() gives a builder, build() makes the request, and execute
 * enqueues it; network failures, non-2xx statuses and body read errors all end in onError.
 */
package cn.lanbedor.highlights.util.OkhttpUtils;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import cn.lanbedor.highlights.util.OkhttpUtils.callback.StringCallback;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 异步 GET:OkHttpUtils.get().url(url).build().execute(callback)
 */
public class OkHttpUtils {
    /**
     * One client for all requests, so connections and threads are shared between calls.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static class GetBuilder {
        private String url;

        public GetBuilder url(String url) {
            this.url = url;
            return this;
        }

        public RequestCall build() {
            // A malformed URL throws here, on the caller's thread, before anything is enqueued.
            return new RequestCall(new Request.Builder().url(url).build());
        }
    }

    public static class RequestCall {
        private Request request;

        RequestCall(Request request) {
            this.request = request;
        }

        public void execute(final StringCallback callback) {
            // Bound to the main looper so callbacks land on the UI thread whatever thread called
            // execute.
            final Handler handler = new Handler(Looper.getMainLooper());
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    postError(call, e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        // string() reads and closes the body; a non-2xx status then turns into an
                        // IOException, so the body of an error reply is dropped and onError is
                        // called instead.
                        final String body = response.body().string();
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code());
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The id argument is always 0.
                                callback.onResponse(body, 0);
                            }
                        });
                    } catch (IOException e) {
                        postError(call, e);
                    }
                }

                private void postError(final Call call, final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(call, e, 0);
                        }
                    });
                }
            });
        }
    }
}
