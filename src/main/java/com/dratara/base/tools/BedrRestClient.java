/*
 * Sends GET and POST requests through one shared asynchronous HTTP client, prefixing each relative
 * path with a base url. The base comes from the bedr.baseUrl system property when it is set, and a
 * built-in default otherwise. It is read again on every request.
 */
package com.dratara.base.tools;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class BedrRestClient {
  private static AsyncHttpClient client = new AsyncHttpClient();
  static {
      // Callers encode their values with Uri.encode; the client's own encoding would decode them again.
      client.setURLEncodingEnabled(false);
  }

  private static String buildUrl(String url) {
      return System.getProperty("bedr.baseUrl", "http://api.radio-service.example/api/")+url;
  }

  public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
      client.get(buildUrl(url), params, responseHandler);
  }

  public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
      client.post(buildUrl(url), params, responseHandler);
  }
}
