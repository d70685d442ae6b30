/*
 * Wires a station request form inside a given view: the constructor finds two text fields and a
 * submit button and registers itself as the button's click handler. On click, an empty field shows
 * an error dialog. Otherwise a GET request goes through BedrRestClient with the device's Android
 * ID and both inputs. The server's "type" reply is then reported in a dialog, and the fields are
 * cleared only when it is "success".
 */
package com.dratara.base.tools;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dratara.base.R;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestStreamController implements View.OnClickListener {

    private static String logTag = "RequestStreamController";
    /**
     * Already carries a query string, so onClick appends its parameters with "&".
     */
    private static String requestPath = "report/requestNewStation?os=android";

    private Context context;
    private View view;
    private EditText stationInput, countryInput;
    private Button submitButton;

    public RequestStreamController(Context context, View view) {
        this.context = context;
        this.view = view;

        // The given view must contain etStation, etCountry and bSubmit, otherwise findViewById
        // returns null and the setOnClickListener call below throws a NullPointerException.
        stationInput = (EditText) this.view.findViewById(R.id.etStation);
        countryInput = (EditText) this.view.findViewById(R.id.etCountry);

        submitButton = (Button) this.view.findViewById(R.id.bSubmit);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String station = stationInput.getText().toString();
        String country = countryInput.getText().toString();

        // Only zero length counts as empty, so input made of spaces is sent.
        if (station.length() == 0 || country.length() == 0) {
            new SweetAlertDialog(context).setTitleText(context.getString(R.string.requestStreamController_submit_errortitle)).setContentText(context.getString(R.string.requestStreamController_submit_error)).show();
        } else {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Station and country pass through Uri.encode so spaces or "&" cannot split the query,
            // e.g. "Radio 1" becomes "Radio%201"; the request carries no body parameters.
            BedrRestClient.get(requestPath + "&device_id="+ androidId +"&name=" + Uri.encode(station) + "&country=" + Uri.encode(country), null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
                    try {
                        // A reply without "type" throws here and only logs the exception, so the
                        // user sees no dialog at all.
                        String type = responseObject.getString("type");
                        if ("success".equals(type)) {
                            new SweetAlertDialog(context).setTitleText(context.getString(R.string.requestStreamController_submit_successtitle)).setContentText(context.getString(R.string.requestStreamController_submit_success)).show();
                            // Cleared only after the server confirms, so a rejected or failed
                            // request keeps the input for another try.
                            stationInput.setText("");
                            countryInput.setText("");
                        } else {
                            new SweetAlertDialog(context).setTitleText(context.getString(R.string.requestStreamController_submit_errortitle)).setContentText(context.getString(R.string.requestStreamController_submit_error2)).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(logTag, e.getMessage());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable) {
                    Log.e(logTag, "onFailure response: " + responseBody);
                    new SweetAlertDialog(context).setTitleText(context.getString(R.string.requestStreamController_submit_errortitle)).setContentText(context.getString(R.string.requestStreamController_submit_error2)).show();
                }
            });
        }
    }
}
