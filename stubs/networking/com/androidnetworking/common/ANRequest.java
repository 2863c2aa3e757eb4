/*
 * Stand-in for Fast Android Networking's ANRequest: POSTs the JSON body with its headers off the
 * main thread and hands the answer to the listener on the main looper, as the library does.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class ANRequest {

    private final PostRequestBuilder builder;

    private ANRequest(PostRequestBuilder builder) {
        this.builder = builder;
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        execute(new Callback() {
            @Override
            public void deliver(String body) throws Exception {
                final JSONObject json = new JSONObject(body);
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(json);
                    }
                });
            }

            @Override
            public void fail(final ANError error) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(error);
                    }
                });
            }
        });
    }

    public void getAsString(final StringRequestListener listener) {
        execute(new Callback() {
            @Override
            public void deliver(final String body) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(body);
                    }
                });
            }

            @Override
            public void fail(final ANError error) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(error);
                    }
                });
            }
        });
    }

    private interface Callback {
        void deliver(String body) throws Exception;

        void fail(ANError error);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private void execute(final Callback callback) {
        // Starts a new thread for every request, where the library runs requests on its own
        // executor.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.deliver(send());
                } catch (Exception e) {
                    callback.fail(new ANError(e));
                }
            }
        }).start();
    }

    private String send() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(builder.url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            for (Map.Entry<String, String> header : builder.headers.entrySet()) {
                if (header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            OutputStream out = connection.getOutputStream();
            out.write(builder.body.getBytes(StandardCharsets.UTF_8));
            out.close();
            // An HTTP error status reaches onError only as a wrapped exception that names the
            // code; the library's ANError for it also carries the error code and body.
            if (connection.getResponseCode() >= 400) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    public static class PostRequestBuilder {

        private final String url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private String body = "";

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder addJSONObjectBody(JSONObject jsonObject) {
            if (jsonObject != null) {
                body = jsonObject.toString();
            }
            return this;
        }

        public PostRequestBuilder addHeaders(String key, String value) {
            headers.put(key, value);
            return this;
        }

        /**
         * The tag is ignored here, so requests cannot be cancelled by tag as they can in the
         * library.
         */
        public PostRequestBuilder setTag(Object tag) {
            return this;
        }

        /**
         * The priority is ignored here; the library uses it to order queued requests.
         */
        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
