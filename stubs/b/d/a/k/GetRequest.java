// Stand-in for the HTTP client's GET request (b.d.a.k): a URL and the common headers, turned into
// an okhttp request when the download runs (a bad URL then fails the download, not the caller).
package b.d.a.k;

import java.util.Map;

import okhttp3.Request;

public class GetRequest {

    public final String url;
    private final b.d.a.j.a_2 headers;

    public GetRequest(String url, b.d.a.j.a_2 headers) {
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
