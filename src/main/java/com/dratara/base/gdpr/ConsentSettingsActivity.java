/*
 * Lets the user toggle the error reporting, analytics and personalized ads consents, writing each
 * change to the shared preferences at once. Every write also clears the matching _LOGGED flag,
 * which keeps ConsentActivity.hasAllConsents false until reportConsent succeeds again. Save only
 * closes the screen because no change is pending, and accept-all turns all three on in one commit.
 */
package com.dratara.base.gdpr;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import android.support.v7.widget.SwitchCompat;

import com.dratara.base.BaseActivity;
import com.dratara.base.R;

public class ConsentSettingsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

	private SwitchCompat errorReportingSwitch;
    private SwitchCompat analyticsSwitch;
    private SwitchCompat personalizedAdsSwitch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consent_settings);

		setDescription((TextView)findViewById(R.id.tvErrorReportingDescription), R.string.gdpr_privacy_consent_settings_option_error_reporting_description);
		errorReportingSwitch = (SwitchCompat)findViewById(R.id.swErrorReporting);
		// The defaults (error reporting on, the others off) match the values reportConsent sends.
		// Each listener is attached only after setChecked, so loading the stored state writes
		// nothing back.
		errorReportingSwitch.setChecked(preferences.getBoolean(ConsentActivity.ERROR_REPORTING_KEY, true));
		errorReportingSwitch.setOnCheckedChangeListener(this);

		setDescription((TextView)findViewById(R.id.tvAnalyticsDescription), R.string.gdpr_privacy_consent_settings_option_analytics_description);
		analyticsSwitch = (SwitchCompat)findViewById(R.id.swAnalytics);
		analyticsSwitch.setChecked(preferences.getBoolean(ConsentActivity.ANALYTICS_KEY, false));
		analyticsSwitch.setOnCheckedChangeListener(this);

		TextView tvPersonalizedAdsDescription = (TextView)findViewById(R.id.tvPersonalizedAdsDescription);
		setDescription(tvPersonalizedAdsDescription, R.string.gdpr_privacy_consent_settings_option_personalized_ads_description);
		personalizedAdsSwitch = (SwitchCompat)findViewById(R.id.swPersonalizedAds);
		personalizedAdsSwitch.setChecked(preferences.getBoolean(ConsentActivity.PERSONALIZED_ADS_KEY, false));
		personalizedAdsSwitch.setOnCheckedChangeListener(this);

		// In this package the ads option is hidden. The listener is already attached, so
		// setChecked(false) on a switch that was on fires onCheckedChanged, which stores false and
		// clears the _LOGGED flag. A switch that is already off triggers no write.
		if (getApplication().getPackageName().equals("com.dratara.proapp")) {
			((TextView)findViewById(R.id.tvPersonalizedAdsTitle)).setVisibility(View.GONE);
			tvPersonalizedAdsDescription.setVisibility(View.GONE);
			personalizedAdsSwitch.setChecked(false);
			personalizedAdsSwitch.setVisibility(View.GONE);
		}
	}

	private void setDescription(TextView tv, int resourceId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			tv.setText(Html.fromHtml(getString(resourceId), Html.FROM_HTML_MODE_COMPACT));
		} else {
			tv.setText(Html.fromHtml(getString(resourceId)));
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Switches are matched against the three fields. A change to one leaves the other
		// consents' flags untouched.
		if (buttonView.equals(errorReportingSwitch)) {
			preferences.edit().putBoolean(ConsentActivity.ERROR_REPORTING_KEY, isChecked).putBoolean(ConsentActivity.ERROR_REPORTING_LOGGED_KEY, false).commit();
		} else if (buttonView.equals(analyticsSwitch)) {
			preferences.edit().putBoolean(ConsentActivity.ANALYTICS_KEY, isChecked).putBoolean(ConsentActivity.ANALYTICS_LOGGED_KEY, false).commit();
		} else if (buttonView.equals(personalizedAdsSwitch)) {
			preferences.edit().putBoolean(ConsentActivity.PERSONALIZED_ADS_KEY, isChecked).putBoolean(ConsentActivity.PERSONALIZED_ADS_LOGGED_KEY, false).commit();
		}
	}

	public void onSaveBtnTapped(View view) {
		finish();
	}

	public void onAcceptAllBtnTapped(View view) {
		// Sets all three regardless of package, so personalized ads become true even where that
		// switch is hidden. The privacy-policy keys are not touched.
		preferences.edit()
			.putBoolean(ConsentActivity.ERROR_REPORTING_KEY, true)
			.putBoolean(ConsentActivity.ERROR_REPORTING_LOGGED_KEY, false)
			.putBoolean(ConsentActivity.ANALYTICS_KEY, true)
			.putBoolean(ConsentActivity.ANALYTICS_LOGGED_KEY, false)
			.putBoolean(ConsentActivity.PERSONALIZED_ADS_KEY, true)
			.putBoolean(ConsentActivity.PERSONALIZED_ADS_LOGGED_KEY, false)
			.commit();
		finish();
	}
}
