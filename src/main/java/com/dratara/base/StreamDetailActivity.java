/*
 * Shows one radio stream, passed in as JSON text in the "stream" extra, and plays it through the
 * inherited player methods with a volume bar, a favourite toggle and an optional sleep-timer
 * picker. onCreate builds the views in initViews, then either starts playback at once when
 * WIFIInternetConnectionDetector reports a connection or shows a play button; on recreation it
 * restores bar, button, info text and picker from the bundle. The device volume is kept in a
 * VolumeBackup and restored in onDestroy unless the field was cleared first, which the sleep-timer
 * confirm path and configuration changes do. The seek bar's 0 to 100 progress is divided by 100
 * for the player and saved as the default for later streams.
 */
package com.dratara.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dratara.base.player.GuiPlayerActivity;
import com.dratara.base.player.PlayerService;
import com.dratara.base.player.VolumeBackup;
import com.dratara.base.tools.FavouritesManager;
import com.dratara.base.tools.ITunesSearch;
import com.dratara.base.tools.Toolbar;
import com.dratara.base.tools.ToolbarButton;
import com.dratara.base.tools.WIFIInternetConnectionDetector;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamDetailActivity extends GuiPlayerActivity implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, ITunesSearch.ITunesSearchCallback {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature and fullscreen flags come before setContentView, because Android
		// rejects window features requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_streamdetail);
		super.onCreate(savedInstanceState);
		try {
			initViews();

			// A fresh start backs up the device volume as it is now, so it can be put back when
			// the screen goes away.
			if (savedInstanceState == null) { // activity was freshly created
				//save initial volume
				volumeBackup = new VolumeBackup(
						(AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE)
				);
				try {
					// Stream volume is stored from 0 to 1, so 0.25 becomes progress 25 and the
					// cast truncates. Without a "volume" key the saved default is used and
					// rounded, so the fallback 0.5 gives 50.
					this.volumeSeekBar.setProgress((int) (this.stream.getDouble("volume") * 100));
				} catch (JSONException e) {
					float defaultVolume = preferences.getFloat(defaultVolumeKey, 0.5f);
					this.volumeSeekBar.setProgress(Math.round(defaultVolume * 100));
				}
				this.volumeSeekBar.setOnSeekBarChangeListener(this);

				WIFIInternetConnectionDetector wifi = new WIFIInternetConnectionDetector(this);
				// With a connection, playback starts at once at the bar's volume and the play
				// button is hidden; without one, updateStreamTitle shows the button and the user
				// starts playback.
				if (wifi.isConnected()) {
					this.playButton.setVisibility(View.GONE);
					playUrl(
							this.stream,
							new String[]{this.stream.getString("url")},
							this.volumeSeekBar.getProgress() / 100f,
							getIntent().getBooleanExtra("playThroughSpeaker", false)
					);
				} else {
					updateStreamTitle(getString(R.string.streamDetailActivity_playbtn));
				}
			} else { // activity is recreated from saved state
				// On recreation the backup is rebuilt from the value saved in onSaveInstanceState,
				// so the volume from before this screen changed it is kept.
				this.volumeBackup = new VolumeBackup(
						(AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE),
						savedInstanceState.getInt("volumeBackup")
				);
				this.volumeSeekBar.setProgress(savedInstanceState.getInt("sbVolume"));
				this.volumeSeekBar.setOnSeekBarChangeListener(this);
				// Any saved visibility other than VISIBLE is mapped to GONE.
				this.playButton.setVisibility(savedInstanceState.getInt("playBtn") == View.VISIBLE ? View.VISIBLE : View.GONE);
				this.tvInfo.setText(savedInstanceState.getString("infotext"));
				if (this.sleepTimerSpinner != null) {
					// The picker position is applied only when present; onSaveInstanceState writes
					// it whenever the spinner exists.
					if (savedInstanceState.containsKey("sleepTimerDurationPos")) {
						this.sleepTimerSpinner.setSelection(savedInstanceState.getInt("sleepTimerDurationPos"));
					}
				}
			}
		} catch (JSONException e) {
			Log.e(logTag, e.getMessage());
			e.printStackTrace();
		}
		this.audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Intent extra keys shared with callers such as WhatsHotFragment; the duration key carries the
	 * picked sleep time in minutes back in the result.
	 */
	public static String SHOW_SLEEPTIMER_SPINNER_INTENT_KEY = "showSleepTimerSpinner";
	public static String SHOW_SLEEPTIMER_SPINNER_INTENT_DURATION_KEY = "showSleepTimerSpinnerDuration";
	public static String ACTION_VOLUME_CHANGE = "android.media.VOLUME_CHANGED_ACTION";
	/**
	 * Preferences key for the last volume, from 0 to 1, chosen on this screen; it is used when a
	 * stream has no volume of its own.
	 */
	private static String defaultVolumeKey = "streamDetailDefaultVolume";

	private SeekBar volumeSeekBar;
	private AudioManager audioManager;
	private ToggleButton favouriteToggle;
	private Button playButton;
	private JSONObject stream;
	private TextView stationNameView;
	/**
	 * Kept so a favourite toast that is still showing is cancelled before the next one appears.
	 */
	private Toast toast;
	private Spinner sleepTimerSpinner;
	private TextView sleepTimerDurationView;
	/**
	 * option for choosing through which of these streams should the sound be played
	 *
	 * @see AudioManager
	 */
	private int audioStreamType;
	/**
	 * used for restoring volume in normal and sleep mode
	 */
	private VolumeBackup volumeBackup;
	private Toolbar toolbar;
	private TelephonyManager telephonyManager;
	private String logTag = "StreamDetailActivity";

	/**
	 * Stops playback when a call rings or is answered, but only while the player is preparing,
	 * buffering or ready, and brings back the play button so the user can resume. Returning to
	 * idle does nothing, so playback never restarts on its own.
	 */
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
				case TelephonyManager.CALL_STATE_RINGING:
				case TelephonyManager.CALL_STATE_OFFHOOK: {
					if(getCurrentState() == PlayerService.PlayerState.STATE_PREPARING  || getCurrentState() == PlayerService.PlayerState.STATE_BUFFERING || getCurrentState() == PlayerService.PlayerState.STATE_READY) {
						release();
						updateStreamTitle(getString(R.string.streamDetailActivity_playbtn));
					}
					break;
				}
				case TelephonyManager.CALL_STATE_IDLE:
				default:
					break;
			}
		}
	};

	/**
	 * Binds toolbar and views, parses the stream and registers the call listener. It runs from
	 * onCreate before any bundle state is applied, and onCreate sets the bar's progress again in
	 * both of its paths.
	 */
	private void initViews() throws JSONException {
		Drawable img;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			img = getDrawable(R.drawable.toolbar_arrow_left);
		else img = getResources().getDrawable(R.drawable.toolbar_arrow_left);
		ToolbarButton backButton = new ToolbarButton(getString(R.string.general_back), img, new ToolbarButton.ToolbarButtonListener() {
			@Override
			public void onToolbarButtonClicked() {
				onBackPressed();
			}
		});
		ToolbarButton confirmButton = new ToolbarButton(getString(R.string.general_done), new ToolbarButton.ToolbarButtonListener() {
			@Override
			public void onToolbarButtonClicked() {
				onConfirmButtonTapped();
			}
		});
		this.toolbar = new Toolbar(findViewById(R.id.toolbar), "", backButton, confirmButton);

		this.stationNameView = (TextView)findViewById(R.id.tvStationName);
		this.volumeSeekBar = (SeekBar) findViewById(R.id.seekBarVolume);

		try {
			// The stream arrives as JSON text; a parse error is only logged.
			this.stream = new JSONObject(getIntent().getStringExtra("stream"));
			stationNameView.setText(stream.getString("title"));
		} catch (JSONException e) {
			Log.e(logTag, e.getMessage());
			e.printStackTrace();
		}

		/**
		 * next step is to read the selected option from the previous activity
		 * default is {@link AudioManager#STREAM_MUSIC}
		 */
		if (getIntent().getBooleanExtra("playThroughSpeaker", false))
			this.audioStreamType = AudioManager.STREAM_ALARM;
		else
			this.audioStreamType = AudioManager.STREAM_MUSIC;

		try {
			this.volumeSeekBar.setProgress((int) (this.stream.getDouble("volume") * 100));
		} catch (JSONException e) {
			float defaultVolume = preferences.getFloat(defaultVolumeKey, 0.5f);
			this.volumeSeekBar.setProgress(Math.round(defaultVolume * 100));
		}
		this.volumeSeekBar.setOnSeekBarChangeListener(this);
		this.favouriteToggle = (ToggleButton) findViewById(R.id.toggleFavourite);
		// Favourites are offered only for streams whose URL starts with "http"; for others the
		// toggle is made INVISIBLE, which keeps its layout space.
		if (stream.getString("url").startsWith("http")) {
			this.favouriteToggle.setChecked(FavouritesManager.isFavourite(preferences, stream));
			this.favouriteToggle.setOnCheckedChangeListener(this);
		} else {
			this.favouriteToggle.setVisibility(View.INVISIBLE);
		}
		this.playButton = (Button)findViewById(R.id.bPlay);
		this.sleepTimerDurationView = (TextView)findViewById(R.id.tvSleepTimerDuration);
		this.sleepTimerSpinner = (Spinner)findViewById(R.id.spSleepTimerDuration);
		// The sleep-timer label and picker are shown only when the caller asks for them, and
		// onConfirmButtonTapped reads the picker only under the same flag.
		if (getIntent().getBooleanExtra(SHOW_SLEEPTIMER_SPINNER_INTENT_KEY, false)) {
			this.sleepTimerDurationView.setVisibility(View.VISIBLE);
			this.sleepTimerSpinner.setVisibility(View.VISIBLE);
		}

		this.telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Registered here and unregistered with LISTEN_NONE in onDestroy.
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * Puts the screen back into a waiting state with the given button caption. Any running iTunes
	 * search and cover load are cancelled so late results do not fill the hidden views. A tap
	 * replays the stream at the bar's current volume and shows info and cover again; if the URL
	 * cannot be read, the button stays.
	 */
	private void updateStreamTitle(String title) {
		if (iTunesSearch!=null)
			iTunesSearch.cancel();

		Picasso.with(this).cancelRequest(coverTarget);

		playButton.setText(title);
		playButton.setVisibility(View.VISIBLE);
		tvInfo.setVisibility(View.GONE);
		imageView.setVisibility(View.GONE);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					playUrl(
							stream,
							new String[]{stream.getString("url")},
							volumeSeekBar.getProgress() / 100f,
							getIntent().getBooleanExtra("playThroughSpeaker", false)
					);
					playButton.setVisibility(View.GONE);
					tvInfo.setVisibility(View.VISIBLE);
					imageView.setVisibility(View.VISIBLE);
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e(logTag, e.getMessage());
				}
			}
		});
	}

	@Override
	public void onAudioUrlChanged(String audioUrl) {
		try {
			// When the player moves to a new audio URL, the bar's volume is applied again on the
			// chosen audio stream type.
			setVolume(volumeSeekBar.getProgress() / 100f, audioStreamType);
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.e(logTag, e.getMessage());
		}
	}

	@Override
	public void onBackPressed() {
		// Leaving by back stops playback and saves the bar's volume as the new default. No result
		// is set, so the caller receives RESULT_CANCELED.
		release();
		preferences.edit().putFloat(defaultVolumeKey, this.volumeSeekBar.getProgress() / 100f).commit();
		finish();
		overridePendingTransition(R.anim.left_in_animation, R.anim.right_out_animation);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		try {
			if (toast != null)
				toast.cancel();
			if (isChecked) {
				FavouritesManager.addStream(preferences, this.stream);
				toast = Toast.makeText(this, getString(R.string.streamDetailActivity_addedToFavourites), Toast.LENGTH_SHORT);
			} else {
				FavouritesManager.removeStream(preferences, this.stream.getInt("id"));
				toast = Toast.makeText(this, getString(R.string.streamDetailActivity_removedFromFavourites), Toast.LENGTH_SHORT);
			}
			toast.show();
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(logTag, e.getMessage());
		}
	}

	/**
	 * Returns the stream with the bar's volume written into it as a value from 0 to 1. In
	 * sleep-timer mode playback keeps running: the duration, backed-up volume and player state
	 * travel in the result and the backup is cleared. Otherwise the volume is restored and the
	 * player released here.
	 */
	public void onConfirmButtonTapped() {
		try {
			Intent intent = new Intent();
			this.stream.put("volume", volumeSeekBar.getProgress()/100d);
			intent.putExtra("stream", this.stream.toString());

			if(getIntent().getBooleanExtra(SHOW_SLEEPTIMER_SPINNER_INTENT_KEY,false)) {
				// add value from sleeptimer to intent
				int hours = 0;
				// Maps picker positions to minutes: 0 to 5 give 10 to 60 in steps of ten, 6 gives
				// 90, and from 7 on it is 120 plus an hour per step, so position 7 gives 120 and 9
				// gives 240.
				int minutes = ((sleepTimerSpinner.getSelectedItemPosition()+1) * 10);
				if(sleepTimerSpinner.getSelectedItemPosition() == 6) {
					minutes = 90;
				} else if(sleepTimerSpinner.getSelectedItemPosition() > 6) {
					hours = sleepTimerSpinner.getSelectedItemPosition() - 7;
					minutes = hours * 60 + 120;
				}
				intent.putExtra(SHOW_SLEEPTIMER_SPINNER_INTENT_DURATION_KEY, minutes);

				if (this.volumeBackup != null) {
					// only pass the backed-up volume on, it is not restored here
					intent.putExtra("volumeBackup", this.volumeBackup.getStreamVolume());
				}

				intent.putExtra("playerState", getCurrentState());

				// keep onDestroy from restoring the volume
				this.volumeBackup = null;

			} else {
				if (this.volumeBackup != null) {
					this.volumeBackup.restore(this);
				}

				release();
			}
			// The default volume is saved in both branches before the result is set.
			preferences.edit().putFloat(defaultVolumeKey, this.volumeSeekBar.getProgress() / 100f).commit();
			setResult(RESULT_OK,intent);
			finish();
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(logTag, e.getMessage());
		}
	}

	@Override
	protected void onDestroy() {
		// The bar's listener is removed first, so no more setVolume calls come from it while the
		// screen is torn down.
		this.volumeSeekBar.setOnSeekBarChangeListener(null);
		// A null backup means the volume was handed on in the result or saved for recreation, and
		// it is left as it is.
		if (this.volumeBackup != null) {
			this.volumeBackup.restore(this);
		}
		if(telephonyManager != null) {
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		super.onDestroy();
	}

	@Override
	public void onPlayerError(PlayerService.PLAYER_ERROR_TYPE error) {
		// The play button becomes a reconnect button. A FORBIDDEN error shows a dialog, skipped
		// while finishing because the window is going away; every other error reports the stream's
		// id as broken, and a missing id is only printed.
		updateStreamTitle(getString(R.string.streamDetailActivity_reconnectbtn));

		Log.d(logTag, "onPlayerError " + error);
		tvInfo.setText(getString(R.string.player_state_error));

		if (error == PlayerService.PLAYER_ERROR_TYPE.FORBIDDEN) {
			if(!isFinishing()) {
				new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
						.setTitleText(getString(R.string.requestStreamController_submit_errortitle))
						.setContentText(getString(R.string.streamDetailActivity_error_forbidden))
						.show();
			}
		} else {
			try {
				reportBrokenStream(stream.getInt("id"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}


	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		try {
			// Runs for every progress change, including changes set from code, because fromUser is
			// not checked; progress 40 sets volume 0.4.
			setVolume(seekBar.getProgress() / 100f, audioStreamType);
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.e(logTag, e.getMessage());
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("sbVolume", this.volumeSeekBar.getProgress());
        // Visibility is saved as its raw int and read back in onCreate.
        outState.putInt("playBtn", this.playButton.getVisibility());
        outState.putString("infotext", this.tvInfo.getText().toString());
        // The backup goes into the bundle. On a recreation the field is cleared, so onDestroy does
        // not restore the volume while playback goes on; otherwise the screen keeps it.
        if (this.volumeBackup != null) {
            outState.putInt("volumeBackup", this.volumeBackup.getStreamVolume());
            if (isChangingConfigurations())
                this.volumeBackup = null;
        }
        if (this.sleepTimerSpinner != null) {
            outState.putInt("sleepTimerDurationPos", this.sleepTimerSpinner.getSelectedItemPosition());
        }
        super.onSaveInstanceState(outState);
    }
}
