/*
 * Holds a list row with station and country fields whose submit button sends a new-station
 * request. onClick checks the fields, builds the URL from the device's ANDROID_ID and the encoded
 * inputs, and queues the request under TAG. The response callback shows a result and clears the
 * fields on success. The holder registers itself with the activity's lifecycle, so onStop,
 * annotated for ON_STOP, passes that same TAG to the queue.
 */
package com.dratara.base.views.streams;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BaseActivity;
import unnamed.R;
import unnamed.kc;
import unnamed.kd;
import unnamed.kl;
import unnamed.pa;
import unnamed.qe;
import unnamed.qf;
import unnamed.qk;
import unnamed.qw;
import unnamed.ra;

public class RequestStreamHolder extends RecyclerView.ViewHolder implements View.OnClickListener, kd {

    private BaseActivity activity;
    private View itemView;
    private EditText stationInput;
    private EditText countryInput;
    private Button submitButton;
    private qe requestQueue;
    private static String TAG = "RequestStreamController";
    private static String REQUEST_STATION_PATH = "report/requestNewStation?os=android";

    /**
     * The context must be a BaseActivity, because it is cast to one for lifecycle registration.
     */
    public RequestStreamHolder(Context context, View v) {
        super(v);
        activity = (BaseActivity)context;
        itemView = v;
        activity.getLifecycle().a(this);
        requestQueue = ra.a(context);
        stationInput = (EditText)v.findViewById(R.id.etStation);
        countryInput = (EditText)v.findViewById(R.id.etCountry);
        submitButton = (Button)v.findViewById(R.id.bSubmit);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String station = stationInput.getText().toString();
        String country = countryInput.getText().toString();

        // Both fields must be non-empty; a string of only spaces passes this check.
        if (station.length() == 0 || country.length() == 0) {
            new pa.a(activity).a(R.string.requestStreamController_submit_errortitle).c(R.string.requestStreamController_submit_error).e(R.string.general_okay).c();
            return;
        }
        String uuid = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The path already carries ?os=android, so each further parameter starts with &.
        // Uri.encode turns a station such as Radio 1 into Radio%201.
        String url = "https://api.streams.example/api/" + REQUEST_STATION_PATH + "&device_id=" + uuid + "&name=" + Uri.encode(station) + "&country=" + Uri.encode(country);
        // method 0 = GET
        qw request = new qw(0, url, null,
                new qf.b<JSONObject>() {
                    @Override
                    public void a(JSONObject response) {
                        try {
                            // Only a type of success clears the inputs. Any other type shows the
                            // second error text and keeps the inputs so the user can resubmit, and
                            // a missing type key is only logged.
                            if ("success".equals(response.getString("type"))) {
                                // success
                                new pa.a(activity).a(R.string.requestStreamController_submit_successtitle).c(R.string.requestStreamController_submit_success).d(R.string.general_okay).c();
                                stationInput.setText("");
                                countryInput.setText("");
                            } else {
                                new pa.a(activity).a(R.string.requestStreamController_submit_errortitle).c(R.string.requestStreamController_submit_error2).e(R.string.general_okay).c();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, e.getMessage());
                        }
                    }
                }, new qf.a() {
            @Override
            public void a(qk error) {
                Log.e(TAG, "onFailure response: " + error.getMessage());
                new pa.a(activity).a(R.string.requestStreamController_submit_errortitle).c(R.string.requestStreamController_submit_error2).e(R.string.general_okay).c();
            }
        });
        // This is the tag that onStop hands to the queue, which ties every request from this row
        // to that call.
        request.a((Object) TAG);
        requestQueue.a(request);
    }

    @kl(a = kc.a.ON_STOP)
    public void onStop() {
        Log.d(TAG, "onstop!");
        requestQueue.a(TAG);
    }
}
