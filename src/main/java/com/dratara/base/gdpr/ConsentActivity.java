/*
 * Shows the privacy consent screen and keeps each consent choice in preferences as a value key
 * plus a _LOGGED key. reportConsent posts the current values and, on a success reply, sets all
 * four _LOGGED flags. ConsentSettingsActivity clears a flag whenever its value changes, so
 * hasAllConsents is true only once the latest choices have reached the server.
 */
package com.dratara.base.gdpr;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dratara.base.BaseActivity;
import com.dratara.base.R;

public class ConsentActivity extends BaseActivity {

	public static String PRIVACY_POLICY_KEY = "consent_privacy_policy";
	public static String PRIVACY_POLICY_LOGGED_KEY = "consent_privacy_policy_logged";

	public static String ERROR_REPORTING_KEY = "consent_error_reporting";
	public static String ERROR_REPORTING_LOGGED_KEY = "consent_error_reporting_logged";

	public static String ANALYTICS_KEY = "consent_analytics";
	public static String ANALYTICS_LOGGED_KEY = "consent_analytics_logged";

	public static String PERSONALIZED_ADS_KEY = "consent_personalized_ads";
	public static String PERSONALIZED_ADS_LOGGED_KEY = "consent_personalized_ads_logged";

	private static String REPORT_CONSENT_PATH = "report/reportConsent";
    public static String TAG = "ConsentActivity";

	private static int SETTINGS_REQUEST_CODE = 232111;

	/**
	 * Reads only the _LOGGED flags, with an absent key counting as false. A user who declined
	 * everything still passes once the choices are reported, while a fresh install fails.
	 */
	public static boolean hasAllConsents(SharedPreferences p) {
		return p.getBoolean(PRIVACY_POLICY_LOGGED_KEY, false) && p.getBoolean(ERROR_REPORTING_LOGGED_KEY, false)
		&& p.getBoolean(ANALYTICS_LOGGED_KEY, false) && p.getBoolean(PERSONALIZED_ADS_LOGGED_KEY, false);
	}

	public static void reportConsent(final Application application, final SharedPreferences preferences, RequestQueue requestQueue) {
		StringRequest request;
		// The consent.baseUrl system property overrides the default base. The base must end in a
		// slash because the path is appended directly.
		request = new StringRequest(Request.Method.POST, System.getProperty("consent.baseUrl", "https://api.streams.example/api/") + REPORT_CONSENT_PATH,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d(TAG, "reportConsent onSuccess");
						JSONObject obj = null;
						try {
							obj = new JSONObject(response);
							// Any other type, a missing type key or an unparsable body leads to no
							// write. The flags then stay false until a later report succeeds.
							if ("success".equals(obj.getString("type"))) {
								preferences.edit()
									.putBoolean(PRIVACY_POLICY_LOGGED_KEY, true)
									.putBoolean(ERROR_REPORTING_LOGGED_KEY, true)
									.putBoolean(ANALYTICS_LOGGED_KEY, true)
									.putBoolean(PERSONALIZED_ADS_LOGGED_KEY, true)
									.commit();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Log.e(TAG, e.getMessage());
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d(TAG, "consent onFailure");
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String,String> params = new HashMap<String, String>();
				params.put("app", application.getPackageName());
				params.put("privacy_policy", "1");
				params.put("error_reporting", preferences.getBoolean(ERROR_REPORTING_KEY, true) ? "1" : "0");
				params.put("analytics", preferences.getBoolean(ANALYTICS_KEY, false) ? "1" : "0");
				params.put("personalized_ads", preferences.getBoolean(PERSONALIZED_ADS_KEY, false) ? "1" : "0");
				return params;
			}
		};

		request.setTag(TAG);
		requestQueue.add(request);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consent);

		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(getString(R.string.gdpr_title) + "\n" + getString(R.string.app_name));

		TextView tvLinks = (TextView)findViewById(R.id.tvLinks);
		tvLinks.setMovementMethod(LinkMovementMethod.getInstance());
		// Points the literal link in the consent text at the privacy_policy_url resource before
		// the HTML is parsed.
		String text = getString(R.string.gdpr_privacy_consent).replace("http://www.streams.example", getString(R.string.privacy_policy_url));
		// The two-argument fromHtml exists only from API 24.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			tvLinks.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
		} else {
			tvLinks.setText(Html.fromHtml(text));
		}
	}

	public void onContinueBtnClicked(View view) {
		// Sets only the choice; the _LOGGED flag waits for reportConsent.
		preferences.edit().putBoolean(PRIVACY_POLICY_KEY, true).commit();
		finish();
	}

	@Override
	public void onBackPressed() {

	}

	public void onSettingsBtnClicked(View view) {
		startActivityForResult(new Intent(this, ConsentSettingsActivity.class), SETTINGS_REQUEST_CODE);
	}
}
