/*
 * Asks the server which streams were added or changed since the last reported check and shows them
 * in a dialog. check() enforces a 7200-second interval through TimeHelper. It formats the stored
 * timestamp as "yyyy-MM-dd HH:mm:ss" in the device time zone and sends it with the device's
 * Android id. onSuccess builds the message from at most five entries. The timestamp moves forward
 * only after a non-empty list was shown, so the next request again covers everything since the
 * previous report.
 */
package com.dratara.base.tools;

import android.net.Uri;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dratara.base.BaseActivity;
import com.dratara.base.R;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the api for any changes related to the streams (new stream or stream changed)
 *
 */
public class CheckUpdatedStreams extends JsonHttpResponseHandler {

    private static String TAG = CheckUpdatedStreams.class.getSimpleName();

    private static String UPDATED_STREAMS_PATH = "report/getUpdatedStreams";

    private static String TIMESTAMP_KEY = "updatedStreamsCheck";

    // perform check every x seconds
    private static int CHECK_INTERVAL_SECONDS = 7200;

    private BaseActivity activity;

    private TimeHelper timeHelper;

    private String deviceId;

    public CheckUpdatedStreams(BaseActivity activity) {
        this.activity = activity;

        timeHelper = new TimeHelper(activity.getPreferences());
        // ANDROID_ID identifies the device to the server in each request.
        deviceId = Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    private void saveTimestamp(){
        timeHelper.putTimestamp(TIMESTAMP_KEY);
    }

    public void check(){

        // The first call only stores the starting time. The first request happens once more than
        // 7200 seconds have passed.
        if(timeHelper.keyExists(TIMESTAMP_KEY)==false){
            saveTimestamp();
        } else if(timeHelper.getSecondsPassed(TIMESTAMP_KEY)>CHECK_INTERVAL_SECONDS){

            Calendar cal = Calendar.getInstance(Locale.ENGLISH);
            // The stored value is read as milliseconds since the epoch, and Calendar applies the
            // default time zone.
            cal.setTimeInMillis(timeHelper.getTimestamp(TIMESTAMP_KEY));

            String date = DateFormat.format("yyyy-MM-dd HH:mm:ss", cal).toString();

            // Uri.encode escapes the space and colons of the date so the query string stays valid.
            BedrRestClient.get(UPDATED_STREAMS_PATH+"?date_since="+ Uri.encode(date)+"&device_id="+deviceId, null, this);
        }


    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Log.w(TAG, "onFailure response: "+responseString);

    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

        // skip if the activity is gone
        if(activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        try {

            if ("success".equals(response.getString("type"))) {

                String msg = "";

                JSONArray streams = response.getJSONArray("params");

                // With an empty list no dialog appears and the timestamp is not saved. Each later
                // check() call then sends the same request again.
                if(streams.length()>0) {

                    // Shows min(5, length) entries, so 8 entries give 5 lines and 3 entries give
                    // 3.
                    int limit = 5;

                    if(streams.length()<limit){
                        limit = streams.length();
                    }

                    // limit the message to 5 messages
                    for(int i=0; i<limit; i++){

                        JSONObject stream = streams.getJSONObject(i);

                        msg+= activity.getString(R.string.checkUpdatedStreams_text).replace("%STREAMNAME%",stream.getString("name"))+" ";

                        // Type "request" is reported as an added stream, and every other type as
                        // an updated one.
                        if(stream.getString("type").equals("request")){
                            msg+= activity.getString(R.string.checkUpdatedStreams_text_added);
                        } else {
                            msg+= activity.getString(R.string.checkUpdatedStreams_text_update);
                        }

                        msg+="\n";
                    }

                    new SweetAlertDialog(activity)
                            .setTitleText(activity.getString(R.string.checkUpdatedStreams_title))
                            .setContentText(msg)
                            .show();

                    saveTimestamp();

                }



            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.w(TAG, e.getMessage());
        }

    }

}
