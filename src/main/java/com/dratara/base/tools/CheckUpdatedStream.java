/*
 * Keeps the stream data of the stored alarms current by asking the server about the stream of the
 * next alarm, at most once every 7200 seconds. check() decides whether to send the request and
 * passes itself as the response handler. onSuccess copies the returned stream into each alarm that
 * uses the same stream id and restarts the next-alarm scheduling. The timestamp is written only by
 * the first check() and after a "success" response, so a failed or rejected request is retried on
 * the next check() call once the interval has passed.
 */
package com.dratara.base.tools;

import android.util.Log;

import com.dratara.base.BaseActivity;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks if the stream of the next alarm was updated and stores the updated
 * stream information in the matching alarms
 */
public class CheckUpdatedStream extends JsonHttpResponseHandler {

    private static String TAG = CheckUpdatedStream.class.getSimpleName();

    private static String STREAM_PATH = "stream/updatedStream";

    private static String TIMESTAMP_KEY = "updatedStreamCheck";

    // perform check every x seconds
    private static int CHECK_INTERVAL_SECONDS = 7200;

    private BaseActivity activity;

    private TimeHelper timeHelper;

    public CheckUpdatedStream(BaseActivity activity) {
        this.activity = activity;

        timeHelper = new TimeHelper(activity.getPreferences());
    }

    private void saveTimestamp(){
        timeHelper.putTimestamp(TIMESTAMP_KEY);
    }

    public void check(){

        // The first call only starts the clock. No request goes out until more than the interval
        // has passed since then.
        if(timeHelper.keyExists(TIMESTAMP_KEY)==false){
            saveTimestamp();
        } else if(timeHelper.getSecondsPassed(TIMESTAMP_KEY)>CHECK_INTERVAL_SECONDS){

            try {
                JSONObject alarm = Alarms.getNextAlarm(activity.getPreferences());

                if(alarm!=null){

                    JSONObject stream = alarm.getJSONObject("stream");

                    // The next alarm's stream id goes into the query string, and this object
                    // receives the response.
                    BedrRestClient.get(STREAM_PATH+"?streamid="+stream.getInt("id"), null, this);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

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
        synchronized (this) {
            try {

                // A response of any other type leaves the timestamp unchanged.
                if ("success".equals(response.getString("type"))) {

                    saveTimestamp();

                    JSONObject stream = response.getJSONObject("params");

                    JSONArray alarms = Alarms.getAlarms(activity.getPreferences(), true);

                    for(int i=0; i<alarms.length(); i++){

                        JSONObject alarm = alarms.getJSONObject(i);
                        JSONObject alarmStream = alarm.getJSONObject("stream");

                        // Alarms are matched by stream id alone. Each match gets the new stream
                        // with its own volume kept and triggers startNextAlarm once.
                        if(alarmStream.getInt("id")==stream.getInt("id")){

                            // set the existing volume
                            stream.put("volume", alarmStream.getDouble("volume"));

                            alarm.put("stream", stream);

                            // The alarm is written back at its index in the list just read.
                            Alarms.updateAlarm(activity.getApplicationContext(), activity.getPreferences(),i, alarm);

                            // alarms have changed -> reset next alarm
                            activity.getBaseApplication().startNextAlarm();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.w(TAG, e.getMessage());
            }
        }
    }

}
