// Stand-in for Spring for Android 2.0's HttpComponentsAndroidClientHttpRequestFactory (2.0 is not
// served; the build uses 1.0.1). It sends requests through 1.0.1's SimpleClientHttpRequestFactory
// (HttpURLConnection), which already has the setReadTimeout(int) that Sync calls.
package org.springframework.http.client;

/**
 * Spring's sends via HttpClient for Android; this, HttpURLConnection.
 */
public class HttpComponentsAndroidClientHttpRequestFactory extends SimpleClientHttpRequestFactory {
}
