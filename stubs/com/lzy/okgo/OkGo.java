// Stand-in for OkGo's HTTP client setup: holds the application, the OkHttpClient, the retry count
// and the common headers that the download stand-in (com.lzy.okserver) uses.
package com.lzy.okgo;

import android.app.Application;

import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.request.GetRequest;

import okhttp3.OkHttpClient;

public class OkGo {

    private static final OkGo instance = new OkGo();

    private Application application;
    private OkHttpClient client = new OkHttpClient();
    private int retryCount;
    private final HttpHeaders headers = new HttpHeaders();

    public static OkGo getInstance() {
        return instance;
    }

    public OkGo init(Application application) {
        this.application = application;
        return this;
    }

    public OkGo setOkHttpClient(OkHttpClient client) {
        this.client = client;
        return this;
    }

    public OkGo setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public OkGo addCommonHeaders(HttpHeaders headers) {
        this.headers.putAll(headers);
        return this;
    }

    /** A GET request for url carrying the common headers. */
    public static GetRequest get(String url) {
        return new GetRequest(url, instance.headers);
    }

    public Application getContext() {
        return application;
    }

    public OkHttpClient getOkHttpClient() {
        return client;
    }

    public int getRetryCount() {
        return retryCount;
    }
}
