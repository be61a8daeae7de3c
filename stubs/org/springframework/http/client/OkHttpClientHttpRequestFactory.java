// Stand-in for Spring for Android 2.0's OkHttpClientHttpRequestFactory (2.0 is not served; the
// build uses 1.0.1). It sends requests through 1.0.1's SimpleClientHttpRequestFactory
// (HttpURLConnection), which has setConnectTimeout(int) and setReadTimeout(int).
package org.springframework.http.client;

/**
 * Spring's sends via OkHttp; this via HttpURLConnection.
 */
public class OkHttpClientHttpRequestFactory extends SimpleClientHttpRequestFactory {

    /** HttpURLConnection has no write timeout, so this has no effect. */
    public void setWriteTimeout(int writeTimeout) {
    }
}
