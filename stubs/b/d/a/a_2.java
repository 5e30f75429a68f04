// Stand-in for the HTTP client setup (b.d.a.a_2, an OkGo-style entry under a shortened name):
// holds the application, the OkHttpClient, the retry count and the common headers that the
// download stand-in (b.d.b) uses. i = getInstance, l = init, n = setOkHttpClient,
// o = setRetryCount, a = addCommonHeaders, b = get(url).
package b.d.a;

import android.app.Application;

import b.d.a.k.GetRequest;

import okhttp3.OkHttpClient;

public class a_2 {

    private static final a_2 instance = new a_2();

    private Application application;
    private OkHttpClient client = new OkHttpClient();
    private int retryCount;
    private final b.d.a.j.a_2 headers = new b.d.a.j.a_2();

    public static a_2 i() {
        return instance;
    }

    public a_2 l(Application application) {
        this.application = application;
        return this;
    }

    public a_2 n(OkHttpClient client) {
        this.client = client;
        return this;
    }

    public a_2 o(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public a_2 a(b.d.a.j.a_2 headers) {
        this.headers.putAll(headers);
        return this;
    }

    /** A GET request for url carrying the common headers. */
    public static GetRequest b(String url) {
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
