package com.daldaria.beifen.util;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.daldaria.beifen.R;
import com.qiniu.android.common.FixedZone;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Form POSTs to the backend. The endpoint name is appended to the backend_base_url setting; the
 * request runs on okhttp's worker thread and the body is handed to the callback on the main thread.
 */
public class HttpUtils {
    private static final OkHttpClient client = new OkHttpClient();

    public static void request(Context context, String url, Map<String, String> params, final HttpCallback callback) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        Request request = new Request.Builder().url(context.getString(R.string.backend_base_url) + url)
                .post(form.build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, "error: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body;
                try {
                    body = response.body().string();
                } catch (IOException e) {
                    body = "error: " + e;
                }
                deliver(callback, body);
            }
        });
    }

    /** The upload client's zone: the host of the upload_host setting (the client adds the scheme). */
    public static FixedZone uploadZone(Context context) {
        return new FixedZone(new String[]{Uri.parse(context.getString(R.string.upload_host)).getAuthority()});
    }

    private static void deliver(final HttpCallback callback, final String body) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(body);
            }
        });
    }
}
