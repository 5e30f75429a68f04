package com.daldaria.beifen.util;

/**
 * Receives the body of a backend request on the main thread. A failed request delivers a body
 * that is not JSON, so callers fall back to their -999 path.
 */
public interface HttpCallback {

    void onResponse(String body);
}
