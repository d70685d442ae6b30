/*
 * Looks up a song through the iTunes search API and reports the artist, title and artwork link of
 * the first hit to a callback. search() cleans the text and sends the request with this object as
 * the handler. The success and failure methods each call one callback method, but only if cancel()
 * has not been called. The HTTP client is static and shared by all instances.
 */
package com.dratara.base.tools;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper to search in itunes by artistname and songtitle
 *
 *
 */
public class ITunesSearch extends JsonHttpResponseHandler {

    private static String TAG = ITunesSearch.class.getSimpleName();

    /**
     * Because the client is shared, cancel() on one instance also aborts requests started by any
     * other instance.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Once set, the flag is never cleared, so this instance never reports to the callback again.
     */
    private boolean cancelled = false;

    private ITunesSearchCallback callback;


    public ITunesSearch(ITunesSearchCallback callback){
        this.callback = callback;
    }

    public void cancel(){
        // Running requests may be interrupted. The flag then silences any callbacks that still
        // arrive.
        client.cancelAllRequests(true);
        this.cancelled=true;
    }

    /**
     * The three onFailure overloads cover error bodies delivered as text, a JSON array or a JSON
     * object. Each maps to onNoItunesDataAvailable.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Log.d(TAG, "onfailure: cancelled: "+cancelled);
        if(cancelled==false) {
            Log.d(TAG,"onfailure response: "+responseString);
            callback.onNoItunesDataAvailable();
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        Log.d(TAG, "onfailure: cancelled: "+cancelled);
        if(cancelled==false){
            callback.onNoItunesDataAvailable();
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        Log.d(TAG, "onfailure: cancelled: "+cancelled);
        if(cancelled==false) {
            callback.onNoItunesDataAvailable();
        }
    }

    @Override
    public  void onSuccess(int statusCode, Header[] headers, JSONObject response) {

        if(cancelled==false) {

            Log.d(TAG,"itunes response: " + response.toString());
            try {
                // A resultCount of 0 means no hit. When there are several results, only the first
                // entry of results is used.
                if(response.getLong("resultCount")>0) {

                    JSONObject result = response.getJSONArray("results")
                            .getJSONObject(0);

                    String artistName = result.getString("artistName");
                    String trackName = result.getString("trackName");
                    String artWorkUrl = result.getString("artworkUrl100");

                    Log.d(TAG, "artworkurl: "+artWorkUrl);

                    callback.onItunesDataReceived(artistName, trackName, artWorkUrl);
                } else {
                    callback.onNoItunesDataAvailable();
                }
            } catch (JSONException e) {
                // A result without artist, track or artwork counts as no data.
                e.printStackTrace();
                callback.onNoItunesDataAvailable();
            }
        }
    }

    public void search(String searchString) throws UnsupportedEncodingException {

        // Station phrases and quotes are removed so the remaining text is just artist and title;
        // "von" and "mit" become separators where they stand as words, e.g. not inside "Smith".
        searchString = searchString.replace("Sie hören", "");
        searchString = searchString.replaceAll("\\bvon\\b", "-");
        searchString = searchString.replaceAll("\\bmit\\b", "-");
        searchString = searchString.replace("\"", "");
        searchString = searchString.replace("HIT RADIO FFH:", "");

        // This log line is only for debugging; the real request URL is built from the parameters
        // below.
        Log.d(TAG, "itunes search string: "+"https://itunes.apple.com/search"+searchString+"&country="+ Locale.getDefault().getCountry());

        RequestParams params = new RequestParams();
        params.add("version", "2");
        params.add("media", "music");
        params.add("term", searchString);
        // The country is the two-letter code of the default locale.
        params.add("country", Locale.getDefault().getCountry());
        // The "itunes.searchUrl" system property can replace the search URL; otherwise the public
        // endpoint is used.
        client.get(System.getProperty("itunes.searchUrl", "https://itunes.apple.com/search"), params, this);
    }

    public interface ITunesSearchCallback {

        public void onItunesDataReceived(String artistname, String songtitle, String artworkUrl);

        public void onNoItunesDataAvailable();
    }
}
