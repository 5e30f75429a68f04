// Stand-in for OkGo's GetRequest: a URL and the common headers, turned into
// an okhttp request when the download runs (a bad URL then fails the download, not the caller).
package com.lzy.okgo.request;

import com.lzy.okgo.model.HttpHeaders;

import java.util.Map;

import okhttp3.Request;

public class GetRequest {

    public final String url;
    private final HttpHeaders headers;

    public GetRequest(String url, HttpHeaders headers) {
        this.url = url;
        this.headers = headers;
    }

    public Request.Builder builder() {
        Request.Builder builder = new Request.Builder().url(url);
        for (Map.Entry<String, String> header : headers.toMap().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        return builder;
    }
}
