// Stand-in for the HTTP client's header set (b.d.a.j.a_2, shortened name of an HttpHeaders class).
package b.d.a.j;

import java.util.LinkedHashMap;
import java.util.Map;

public class a_2 {

    final Map<String, String> headers = new LinkedHashMap<>();

    public void put(String key, String value) {
        headers.put(key, value);
    }

    public void putAll(a_2 other) {
        headers.putAll(other.headers);
    }

    public Map<String, String> toMap() {
        return headers;
    }
}
