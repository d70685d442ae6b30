/*
 * An abstract bedside-clock screen built on PlayerActivity that shows the time, the date and the
 * next alarm, and switches between a default look and a night mode with a black background, a
 * user-picked text color, adjustable brightness and the screen kept on. While in night mode,
 * dispatchTouchEvent takes over every touch-up event and routes it to the color slider, the tip,
 * the color button, the sleep-timer button or back out of night mode. The sleep timer picks a
 * stream through SelectStreamOverviewActivity for a result; onActivityResult stores the stream,
 * volume backup and duration, plays if needed and starts a SleepTimerCountDown. When the countdown
 * finishes, the player fails or night mode is left, the player is released and the volume backup
 * is restored. The NightmodeState, remaining countdown millis, stream JSON and volume are saved in
 * onSaveInstanceState and rebuilt in onCreate, and subclasses supply the alarm list activity
 * class.
 */
package com.dratara.base;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.ColorInt;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dratara.base.player.PlayerActivity;
import com.dratara.base.player.PlayerService;
import com.dratara.base.player.VolumeBackup;
import com.dratara.base.tools.Alarms;
import com.dratara.base.tools.ChangeBrightnessGesture;
import com.dratara.base.tools.CheckUpdatedStream;
import com.dratara.base.tools.CheckUpdatedStreams;
import com.dratara.base.tools.OneButtonTip;
import com.dratara.base.tools.TimeHelper;
import com.dratara.base.tools.Tip;
import com.rtugeek.android.colorseekbar.ColorSeekBar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.SleepTimerCountDown;

/**
 * Listens to touches only to fade the buttons, and to the color slider to recolor the night-mode
 * text and set brightness.
 */
public abstract class MainActivity extends PlayerActivity
        implements View.OnTouchListener, ColorSeekBar.OnColorChangeListener {

    private static String logTag = "base\\MainActivity";
    /**
     * Key counted through TimeHelper; the night-mode color tip is shown only while its count is
     * still 0.
     */
    private static String tipKey = "tip_nightmode_brightness_color";

    /**
     * Request code matched in onActivityResult for the stream picker started from the sleep-timer
     * button.
     */
    protected static final int REQUEST_SLEEPTIMER_STREAM = 1;
    protected FrameLayout wrapper;
    private Button settingsButton;
    private ImageButton nightmodeButton;
    private ImageButton infoButton;
    private ImageButton nightmodeColorButton;
    private TextClock clockView;
    private TextView clockAmPmView;
    private TextView dateView;
    private TextView nextAlarmView;
    private TextView nightmodeInfoView;
    private TextView streamInfoView;
    private ImageView alarmIconView;
    private RelativeLayout colorSliderWrapper;
    private ColorSeekBar colorSlider;
    private ChangeBrightnessGesture brightnessGesture;
    private VolumeBackup volumeBackup;
    /**
     * Set when the stream picker is launched, so a second touch-up cannot launch it again;
     * onActivityResult and onResume clear it.
     */
    private boolean sleepTimerLaunched;
    /**
     * Picked stream; its "url", "volume" and "title" keys are read, and it is saved as a string
     * across recreation.
     */
    private JSONObject streamJson;
    /**
     * Countdown length in milliseconds: 60 * 60000 = 3,600,000 (one hour) until a picker result or
     * a saved remaining time replaces it.
     */
    private long timerDuration = 60 * 60000;
    private SleepTimerCountDown countDownTimer;
    /**
     * DEFAULT is the normal clock, NIGHTMODE_ON is night mode without playback,
     * NIGHTMODE_ON_PLAYER_ON is night mode with a running sleep timer.
     */
    private NightmodeState state = NightmodeState.DEFAULT; //first start -> not night mode
    private TimeHelper timeHelper;
    private Tip tip;

    /**
     * Scratch objects that isPointInView refills on every touch check instead of allocating new
     * ones.
     */
    Rect drawingRect = new Rect();
    int screenLocation[] = new int[2];

    /**
     * Recolors every night-mode text, the settings button border and the two icons with one color
     * picked on the slider or read from preferences.
     */
    private void applyTextColor(@ColorInt int color){
        clockView.setTextColor(color);
        clockAmPmView.setTextColor(color);
        dateView.setTextColor(color);
        nextAlarmView.setTextColor(color);
        nightmodeInfoView.setTextColor(color);
        streamInfoView.setTextColor(color);
        settingsButton.setTextColor(color);

        //adjust border color of button
        Drawable buttonBgLayer;
        // The theme-aware getDrawable overload is only available from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            buttonBgLayer = getResources().getDrawable(getButtonBackgroundRes(), getTheme());
        } else {
            buttonBgLayer = getResources().getDrawable(getButtonBackgroundRes());
        }
        // Both casts require the button background resource to be a state list whose current state
        // is a GradientDrawable, or they throw ClassCastException.
        StateListDrawable buttonBg = (StateListDrawable) buttonBgLayer;
        GradientDrawable buttonBgCurrent = (GradientDrawable) buttonBg.getCurrent();
        // Redraws the border as a 2 px stroke in the given color and sets the drawable on the
        // button.
        buttonBgCurrent.setStroke(2, color);
        settingsButton.setBackground(buttonBg);

        // MULTIPLY tints the icon's pixels with the color, so white parts take the color exactly.
        alarmIconView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        nightmodeColorButton.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Posts a dismissible notification with the fixed id 18, which onSettingsBtnTouched cancels
     * again.
     */
    private void showAlarmNotification(String title, String body){
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent;
        // Opens the app module's main activity when that class exists and falls back to this base
        // class otherwise.
        try {
            notificationIntent = new Intent(this,
                    Class.forName("com.dratara.app.MainActivity"));
        } catch (ClassNotFoundException e) {
            notificationIntent = new Intent(this, MainActivity.class);
        }
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 33, so the
        // newest intent is the one that fires.
        PendingIntent intent = PendingIntent.getActivity(this, 33,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "AlarmsChannel")
                .setSmallIcon(R.drawable.ic_logo_notif)
                .setContentTitle(title)
                .setContentText(body)
                .setOngoing(false)
                .setAutoCancel(true);

        builder.setContentIntent(intent) ;
        notificationManager.notify(18, builder.build());
    }

    /**
     * Called after a stream was selected for the sleep timer.
     */
    private void enterPlaybackState(boolean play){
        try {
            //listen to the player while the sleep timer runs (onServiceConnected does it on a reconnect)
            if (mBound) {
                getService().registerListener(this);
            }

            if (play) {
                // Updated right before playUrl, which is handed the stream's stored volume.
                volumeBackup.update();
                playUrl(streamJson, new String[]{streamJson.getString("url")}, (float) streamJson.getDouble("volume"));
            }

            startForeground(R.drawable.ic_logo_notif, getString(R.string.instructions_general_5_title), "You are listening to " + streamJson.getString("title"));

            // Hidden so dispatchTouchEvent, which checks its visibility, cannot start a second
            // picker while the timer runs.
            settingsButton.setVisibility(View.INVISIBLE);
            streamInfoView.setVisibility(View.VISIBLE);

            // Runs for timerDuration, which the caller has set beforehand.
            startCountdown();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(logTag, e.getMessage());
        }

    }

    @Override
    public void onAudioUrlChanged(String newUrl) {

    }

    /**
     * Turns the view's local drawing rect into screen coordinates so raw event coordinates can be
     * tested, e.g. a 50x40 view at screen (100, 200) becomes (100, 200, 150, 240), which contains
     * (120, 230) but not (160, 230).
     */
    private boolean isPointInView(View v, int x, int y){

        v.getDrawingRect(drawingRect);
        v.getLocationOnScreen(screenLocation);
        drawingRect.offset(screenLocation[0], screenLocation[1]);
        return drawingRect.contains(x, y);
    }

    /**
     * The flag key includes versionName, so every new version name starts unflagged and shows the
     * notes once; if the package lookup fails nothing is shown.
     */
    private boolean shouldShowReleaseNotes() {
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            String currentVersionName = info.versionName;

            return !preferences.getBoolean("releaseNotesShown_" + currentVersionName, false);

        } catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
            Log.e(logTag, e.getMessage());

            return false;
        }
    }

    private void showReleaseNotes(){
        SweetAlertDialog infoDialog = new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE);
        infoDialog.setTitleText(getString(R.string.releasenotes_title));
        infoDialog.setContentText(getString(R.string.releasenotes_text));

        infoDialog.setConfirmText(getString(R.string.general_okay));
        // The shown flag is written only from this confirm handler, so closing the dialog any
        // other way leaves the notes due again on the next create.
        infoDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismissWithAnimation();

                try {
                    PackageManager manager = getPackageManager();
                    PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
                    String currentVersionName = info.versionName;

                    //mark release notes for this version as shown
                    preferences.edit().putBoolean("releaseNotesShown_" + currentVersionName, true).commit();

                } catch (PackageManager.NameNotFoundException e){
                    e.printStackTrace();
                    Log.e(logTag, e.getMessage());
                }
            }
        });

        infoDialog.show();
    }

    /**
     * Binds every view, sets the default white button border and restores the slider position; it
     * must run before any method that touches these fields.
     */
    private void initViews() throws JSONException{
        wrapper = (FrameLayout) findViewById(R.id.layout);

        settingsButton = (Button) findViewById(R.id.settingsBtn);
        Drawable buttonBgLayer;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            buttonBgLayer = getResources().getDrawable(getButtonBackgroundRes(), getTheme());
        } else {
            buttonBgLayer = getResources().getDrawable(getButtonBackgroundRes());
        }
        StateListDrawable buttonBg = (StateListDrawable) buttonBgLayer;
        GradientDrawable buttonBgCurrent = (GradientDrawable) buttonBg.getCurrent();
        buttonBgCurrent.setStroke(2, Color.WHITE);
        settingsButton.setBackground(buttonBg);

        nightmodeButton = (ImageButton) findViewById(R.id.nightmodeBtn);
        // onTouch only fades the buttons and returns false, so their click handlers still run.
        nightmodeButton.setOnTouchListener(this);
        infoButton = (ImageButton) findViewById(R.id.infoBtn);
        infoButton.setOnTouchListener(this);

        clockView = (TextClock) findViewById(R.id.textClock);

        clockAmPmView = (TextView) findViewById(R.id.textClockAMPM);
        dateView = (TextView) findViewById(R.id.textDate);

        nextAlarmView = (TextView) findViewById(R.id.textNextAlarm);
        // Throws JSONException if the stored alarms cannot be parsed; onCreate then logs it and
        // skips the remaining view setup.
        nextAlarmView.setText(getNextAlarmText());

        nightmodeInfoView = (TextView) findViewById(R.id.tvNightmodeInfo);
        nightmodeInfoView.setVisibility(View.GONE);
        // Starts with the two-line portrait text; onCreate sets the final text from the
        // orientation.
        nightmodeInfoView.setText(getString(R.string.mainActivity_nightModeInfo_landscape) + "\n"
                + getString(R.string.mainActivity_nightModeInfo));

        streamInfoView = (TextView) findViewById(R.id.tvStreamInfo);
        streamInfoView.setVisibility(View.GONE);

        alarmIconView = (ImageView) findViewById(R.id.ivAlarmIcon);

        colorSliderWrapper = (RelativeLayout) findViewById(R.id.colorSliderWrapper);
        colorSlider = (ColorSeekBar) findViewById(R.id.colorSlider);
        //apply color change listener
        colorSlider.setOnColorChangeListener(this);
        //restore color bar position
        colorSlider.setColorBarPosition(preferences.getInt("nightClockColorBarPosition", 50));
        //show alpha bar too
        colorSlider.setShowAlphaBar(true);
        //adjust bar and thumb height
        colorSlider.setBarHeight(10);
        colorSlider.setThumbHeight(40);

        dateView.setText(formatDate());
        // The clock view sets its text every minute; the date and the am/pm label follow it, so
        // they change at midnight and noon.
        clockView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                dateView.setText(formatDate());
                // Pattern "a" prints the default locale's am/pm marker, so the separate label
                // switches at noon and midnight.
                clockAmPmView.setText(new SimpleDateFormat("a").format(new Date()));
            }
        });

        nightmodeColorButton = (ImageButton) findViewById(R.id.nightmodeColorBtn);

        //convert clock view to 12h format (am/pm) only if system time is also 12h
        if (!DateFormat.is24HourFormat(this)){
            //set the clock view to 12h format
            clockView.setFormat12Hour("hh:mm");
            SimpleDateFormat ampmFormat = new SimpleDateFormat("a");
            clockAmPmView.setText(ampmFormat.format(new Date()));
        } else {
            // In 24-hour mode there is no am/pm label, so the view is removed from the layout.
            clockAmPmView.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses the pattern by the resource configuration's language: "de" gives day before month
     * ("EEE, d. MMM"), any other language gives "EEE, MMM d"; the names themselves come from the
     * JVM default locale because the formatter gets no locale.
     */
    private String formatDate(){
        Locale currentLocale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            // From Android N the configuration holds a locale list, and its first entry is the
            // primary one.
            currentLocale = getResources().getConfiguration().getLocales().get(0);
        } else {
            currentLocale = getResources().getConfiguration().locale;
        }

        Log.d(logTag, "language: " + currentLocale.getLanguage());

        String datePattern = "EEE, MMM d"; //en as default

        //format date: day of week + day in month + month
        if (currentLocale.getLanguage().toLowerCase().equals("de")) {
            datePattern = "EEE, d. MMM";
        }

        SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
        return sdf.format(new Date());
    }

    /**
     * Builds the next-alarm line by putting the formatted time into the %TIME% placeholder, or
     * returns the no-alarm text when Alarms finds no next alarm.
     */
    private String getNextAlarmText() throws JSONException {
        String nextAlarmText;

        JSONObject nextAlarm = Alarms.getNextAlarm(preferences);
        if (nextAlarm != null) {
            GregorianCalendar next = Alarms.getNextAlarm(nextAlarm);

            String time;
            if (!DateFormat.is24HourFormat(this)){
                time = "";

                SimpleDateFormat sdf = new SimpleDateFormat("E, hh:mm");
                time += sdf.format(next.getTime());

                // The am/pm suffix comes from HOUR_OF_DAY, e.g. 14:05 gives "02:05 pm", 12:30
                // gives "12:30 pm" and 00:15 gives "12:15 am".
                if (next.get(Calendar.HOUR_OF_DAY) >= 12){
                    time += " pm";
                } else {
                    time += " am";
                }

            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("E, HH:mm");
                time = sdf.format(next.getTime());
            }

            nextAlarmText = getString(R.string.mainActivity_nextAlarm_Time).replace("%TIME%", time);
        } else{
            nextAlarmText = getString(R.string.mainActivity_noAlarmSet);
        }

        return nextAlarmText;
    }

    /**
     * Subclasses return the alarm list activity that the settings button opens.
     */
    protected abstract Class getAlarmListActivityClass();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(logTag, "onActivityResult() intent data: " + data);
        // Cleared for every result, including a cancel, so the sleep-timer button works again.
        sleepTimerLaunched = false;

        switch (requestCode){
            case REQUEST_SLEEPTIMER_STREAM:
                // Any result other than RESULT_OK leaves the state and the views unchanged.
                if (resultCode == RESULT_OK) {

                    try {

                        this.state = NightmodeState.NIGHTMODE_ON_PLAYER_ON;

                        streamJson = new JSONObject(data.getStringExtra("stream"));

                        AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                        // Falls back to volume 6 when the extra is missing.
                        this.volumeBackup = new VolumeBackup(am, data.getIntExtra("volumeBackup", 6)); //what is a good fallback?

                        // Minutes are multiplied in int before widening to long, e.g. 30 gives
                        // 1,800,000 ms; the product stays exact only up to 35791 minutes.
                        this.timerDuration = data.getIntExtra(StreamDetailActivity.SHOW_SLEEPTIMER_SPINNER_INTENT_DURATION_KEY, 60) * 60000;

                        PlayerService.PlayerState playerState = (PlayerService.PlayerState) data.getSerializableExtra("playerState");
                        // Starts playback only when the player is not active (ended, idle, stopped
                        // by user or unknown); in any other state the stream already playing is
                        // kept.
                        enterPlaybackState(playerState == PlayerService.PlayerState.STATE_ENDED ||
                                playerState == PlayerService.PlayerState.STATE_IDLE ||
                                playerState == PlayerService.PlayerState.STATE_STOPPED_BY_USER ||
                                playerState == PlayerService.PlayerState.STATE_UNKNOWN);

                        //adjust nightmode info based on orientation
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            nightmodeInfoView.setText(getString(R.string.mainActivity_nightModeInfo_landscape) + "\n"
                                    + getString(R.string.mainActivity_nightModeInfo));
                        } else {
                            nightmodeInfoView.setText(getString(R.string.mainActivity_nightModeInfo));
                        }
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                        Log.e(logTag, e.getMessage());
                    }
                }
                break;

        }
    }

    /**
     * Hiding the slider lets toggleNightmode leave night mode again on the next tap.
     */
    public void onCloseColorSliderButtonTouched(View v){
        colorSliderWrapper.setVisibility(View.GONE);
    }

    @Override
    public void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color) {
        Log.d(logTag, "onColorChangeListener");

        // Changes reported before the slider's first draw are ignored, so nothing is applied or
        // saved then.
        if (!colorSlider.isFirstDraw()) {
            applyTextColor(colorSlider.getColor());

            Log.d(logTag, "brightness: " + (float) ((255.0 - alphaBarPosition) / 255.0));
            // Alpha position maps inversely to brightness: 0 gives 1.0, 127 gives 128/255 ≈ 0.502,
            // 255 gives 0.0.
            brightnessGesture.changeBrightness((float) ((255.0 - alphaBarPosition) / 255.0));

            // enterNightmode reads the saved color and initViews restores the saved bar position.
            preferences.edit().putInt("nightClockColor", colorSlider.getColor())
                    .putInt("nightClockColorBarPosition", colorBarPosition)
                    .commit();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Saved state is read before the brought-to-front check and before the views exist; only
        // plain fields are set here.
        if (savedInstanceState != null && savedInstanceState.getSerializable("currentState") != null){
            this.state = (NightmodeState) savedInstanceState.getSerializable("currentState");

            if (this.state == NightmodeState.NIGHTMODE_ON_PLAYER_ON) {

                // The countdown's remaining millis become the new duration, so the restarted
                // countdown continues instead of starting over.
                this.timerDuration = savedInstanceState.getLong("millisUntilFinished");
                try {
                    streamJson = new JSONObject(savedInstanceState.getString("stream"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(logTag, e.getMessage());
                }

                Log.d(logTag, "current state: " + state);
                AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                // getInt returns 0 if no volume was saved.
                this.volumeBackup = new VolumeBackup(am, savedInstanceState.getInt("volumeBackup"));

            }
        }

        // A launch carrying FLAG_ACTIVITY_BROUGHT_TO_FRONT finishes this instance at once and
        // returns before any view is inflated.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            Log.d(logTag, "onCreate finish!");
            finish();
            return;
        }
        // requestWindowFeature has to be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        try {
            initViews();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(logTag, e.getMessage());
        }

        // Created before enterNightmode below, which reads the tip's call count from it.
        timeHelper = new TimeHelper(getPreferences());

        // Stream update checks run only when the release notes dialog is not shown in this create.
        if (shouldShowReleaseNotes()){
            showReleaseNotes();
        } else {
            // check for updated streams (only if release notes are not shown)
            CheckUpdatedStreams checkUpdatedStreams = new CheckUpdatedStreams(this);
            checkUpdatedStreams.check();
            //check for updated stream
            CheckUpdatedStream checkUpdatedStream = new CheckUpdatedStream(this);
            checkUpdatedStream.check();
        }

        //restore stream info count time
        String streamInfoTitle = this.streamInfoView.getText().toString();

        // enterNightmode always sets NIGHTMODE_ON, so the restored state is kept aside and put
        // back to keep NIGHTMODE_ON_PLAYER_ON for the branch below.
        if (state != NightmodeState.DEFAULT) {
            NightmodeState tmpState = state;

            //restore brightness
            if (brightnessGesture != null){
                brightnessGesture.restore();
            }
            //then enter nightmode
            enterNightmode();

            state = tmpState;
        }

        // With a running sleep timer the countdown restarts from timerDuration, which holds the
        // saved remaining millis.
        if (state == NightmodeState.NIGHTMODE_ON_PLAYER_ON){

            settingsButton.setVisibility(View.INVISIBLE);
            streamInfoView.setText(streamInfoTitle);
            streamInfoView.setVisibility(View.VISIBLE);

            try {
                startCountdown();
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(logTag, e.getMessage());
            }
        } else { //only if player is not running!
            settingsButton.setVisibility(View.VISIBLE);
            streamInfoView.setVisibility(View.GONE);
        }

        // Sets the info text for the current orientation; any other orientation value leaves the
        // text from initViews.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            //two lines not visible in landscape!
            nightmodeInfoView.setText(getString(R.string.mainActivity_nightModeInfo));
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            nightmodeInfoView.setText(getString(R.string.mainActivity_nightModeInfo_landscape)
                    + "\n" + getString(R.string.mainActivity_nightModeInfo) );
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(logTag, "onDestroy()");
        // Puts the backed-up volume back when the activity goes away.
        if (volumeBackup != null){
            volumeBackup.restore(this);
        }
        super.onDestroy();
    }

    /**
     * Opens the app module's info activity when that class exists, otherwise the base
     * InfoActivity.
     */
    public void onInfoBtnTouched(View v){
        Intent intent;
        try {
            intent = new Intent(this,
                    Class.forName("com.dratara.app.InfoActivity"));
        } catch (ClassNotFoundException e) {
            intent = new Intent(this, InfoActivity.class);
        }
        startActivity(intent);
    }

    @Override
    public void onMetaDataReceived(String metaData) {

    }

    /**
     * In night mode this button is invisible and touch-ups never reach it, so it only matters in
     * the default state.
     */
    public void onNightmodeBtnTouched(View v){
        toggleNightmode();
    }

    @Override
    public void onNoMetaDataReceived() {

    }

    /**
     * Leaves night mode on but drops to NIGHTMODE_ON, cancels the countdown, notifies the user and
     * detaches from the service.
     */
    @Override
    public void onPlayerError(PlayerService.PLAYER_ERROR_TYPE errorType) {
        this.state = NightmodeState.NIGHTMODE_ON; //nightmode still running (info+settings button), but no player
        Log.d(logTag, "onPlayerError()");

        streamInfoView.setVisibility(View.GONE);

        if (countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
        }

        // The settings button is shown again only in portrait; in landscape it stays as it was.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            //show settings button again on portrait orientation
            settingsButton.setVisibility(View.VISIBLE);
            nightmodeInfoView.setText(getString(R.string.mainActivity_nightModeInfo_landscape)
                    + "\n" + getString(R.string.mainActivity_nightModeInfo) );
        } else {
            nightmodeInfoView.setText(getString(R.string.mainActivity_nightModeInfo));
        }

        showAlarmNotification(getString(R.string.mainActivity_sleeptimer_error_title),
                getString(R.string.mainActivity_sleeptimer_error_text));

        getService().unregisterListener(this);
        stopForeground(false);
    }

    @Override
    public void onPlayerStateChanged(PlayerService.PlayerState ps){
        super.onPlayerStateChanged(ps);
        if (streamInfoView != null) {
            if (ps == PlayerService.PlayerState.STATE_IDLE) {
                streamInfoView.setText(getString(R.string.player_state_idle));
            } else if (ps == PlayerService.PlayerState.STATE_PREPARING) {
                streamInfoView.setText(getString(R.string.player_state_preparing));
            } else if (ps == PlayerService.PlayerState.STATE_BUFFERING) {
                streamInfoView.setText(getString(R.string.player_state_buffering));
            } else if (ps == PlayerService.PlayerState.STATE_STOPPED_BY_USER) {

                streamInfoView.setText(getString(R.string.player_state_stopped));

                //unregister listener, stop foreground service (remove notification)
                getService().unregisterListener(this);
                stopForeground(false);

            } else if (ps == PlayerService.PlayerState.STATE_READY) {
                if (countDownTimer != null){
                    streamInfoView.setText(countDownTimer.getInfoText());
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears the launch guard when returning from any activity, not only from the picker.
        sleepTimerLaunched = false;

        try {
            // Refreshed here because alarms can change in the alarm list screen while this one is
            // paused.
            nextAlarmView.setText(getNextAlarmText());
        } catch (JSONException e) {
            Log.e(logTag, e.getMessage());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        outState.putSerializable("currentState", state);

        if (state == NightmodeState.NIGHTMODE_ON_PLAYER_ON) {
            // In NIGHTMODE_ON_PLAYER_ON countDownTimer must be non-null, since its remaining
            // millis are read without a check.
            outState.putLong("millisUntilFinished", countDownTimer.millisUntilFinished);
        }

        if (streamJson != null){
            outState.putString("stream", streamJson.toString());
        }

        if (volumeBackup != null){
            outState.putInt("volumeBackup", volumeBackup.getStreamVolume());
        }

        super.onSaveInstanceState(outState);
    }

    public void onScreenTapped(View v){
        if (state != NightmodeState.DEFAULT) {
            toggleNightmode();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);

        // Unregistering first keeps this activity from being registered twice when the service
        // reconnects.
        getService().unregisterListener(this);

        if (state == NightmodeState.NIGHTMODE_ON_PLAYER_ON){
            getService().registerListener(this);

            //restore foreground state
            try {
                startForeground(R.drawable.ic_logo_notif, getString(R.string.instructions_general_5_title), "You are listening to " + streamJson.getString("title"));
            } catch (JSONException e){
                Log.e(logTag, e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public void onSettingsBtnTouched(View v){
        android.util.Log.d("bedr radio", "onSettingsBtnTouched");
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the error notification posted by showAlarmNotification under id 18.
        notificationManager.cancel(18);

        startActivity(new Intent(this, getAlarmListActivityClass()));
        overridePendingTransition(R.anim.right_in_animation, R.anim.left_out_animation);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                //highlight touched button by raising its alpha value
                view.setAlpha(0.7f);
            }
            break;

            case MotionEvent.ACTION_UP: {
                //reset button alpha to its dimmed value
                view.setAlpha(0.3f);
            }
        }

        // Returning false lets the view go on handling the event, so its click still fires.
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event){
        Log.d(logTag, "dispatchTouchEvent");

        boolean returnValue = false;

        // Outside night mode, and for every non-up action, events are dispatched normally;
        // night-mode touch-ups are routed below and always return false.
        if (state == NightmodeState.DEFAULT || event.getAction() != MotionEvent.ACTION_UP) {
            returnValue = super.dispatchTouchEvent(event);
        } else { //handle touch up event on nightmode!
            //check if slider visible and touched slider (don't dismiss!)
            if (colorSliderWrapper.getVisibility() == View.VISIBLE && isPointInView(colorSliderWrapper, (int)event.getRawX(), (int)event.getRawY())){
                super.dispatchTouchEvent(event);
            } else if (Tip.isShowing(this) && tip != null && isPointInView(tip.getView(), (int)event.getRawX(), (int)event.getRawY())){
                super.dispatchTouchEvent(event);
            } else if (isPointInView(nightmodeColorButton, (int) event.getRawX(), (int) event.getRawY())) {
                // touched color button -> show color slider
                colorSliderWrapper.setVisibility(View.VISIBLE);
            } else if (settingsButton.getVisibility() == View.VISIBLE &&
                    !sleepTimerLaunched &&
                    isPointInView(settingsButton, (int) event.getRawX(), (int) event.getRawY())) { //settings button visible (sleep timer not running)

                // Releases the current player and restores the volume before another stream is
                // picked.
                release();

                if (volumeBackup != null) {
                    volumeBackup.restore(this);
                }

                sleepTimerLaunched = true;

                Intent sleepTimerIntent = new Intent(this, SelectStreamOverviewActivity.class);
                sleepTimerIntent.putExtra(StreamDetailActivity.SHOW_SLEEPTIMER_SPINNER_INTENT_KEY, true); //activate sleep timer
                startActivityForResult(sleepTimerIntent, REQUEST_SLEEPTIMER_STREAM);
            } else {
                toggleNightmode();
            }
        }

        return returnValue;
    }

    /**
     * Enters night mode from DEFAULT; otherwise exits, except while the color slider is open.
     */
    private void toggleNightmode(){
        if (state == NightmodeState.DEFAULT){
            enterNightmode();
        } else {
            if (colorSliderWrapper.getVisibility() == View.VISIBLE) { //do not dismiss nightmode if color slider visible
               return;
            }
            exitNightmode();
        }
    }

    /**
     * Switches to night mode: keeps the screen on, paints the background black, recolors the
     * texts, turns the settings button into the sleep-timer button and creates a new brightness
     * gesture.
     */
    private void enterNightmode(){
        this.state = NightmodeState.NIGHTMODE_ON;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        wrapper.setBackgroundColor(Color.BLACK);

        nightmodeButton.setVisibility(View.INVISIBLE);
        infoButton.setVisibility(View.INVISIBLE);
        nightmodeColorButton.setVisibility(View.VISIBLE);

        // Blue is used until a color has been picked on the slider.
        int color = preferences.getInt("nightClockColor", Color.BLUE);
        applyTextColor(color);

        nightmodeInfoView.setVisibility(View.VISIBLE);
        settingsButton.setVisibility(View.VISIBLE); //show button to start sleep timer
        settingsButton.setText(getString(R.string.mainActivity_button_sleeptimer)); //change button text to "Sleep timer"

        //set up brightness gesture for the nightmode
        brightnessGesture = new ChangeBrightnessGesture(preferences, getWindow(), getContentResolver());

        //show one button tip once for changing the nightclock color
        if (!Tip.isShowing(this) && timeHelper.getCallCount(tipKey) == 0) {
            try {
                tip = new OneButtonTip(this, getString(R.string.tooltip_nightclock_title), getString(R.string.tooltip_nightclock_text));
                tip.showAnimated();

                timeHelper.increaseCallCount(tipKey);
            } catch (Tip.LayoutContainerNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns to the default look, cancels the countdown, closes the slider, restores brightness
     * and volume and releases the player.
     */
    private void exitNightmode(){
        this.state = NightmodeState.DEFAULT;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        wrapper.setBackgroundResource(R.drawable.bg);

        if (countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
        }

        nightmodeButton.setVisibility(View.VISIBLE);
        infoButton.setVisibility(View.VISIBLE);
        nightmodeColorButton.setVisibility(View.INVISIBLE);

        // getColor(int) without a theme exists on Context only from API 23; older versions use the
        // Resources method.
        int color;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            color = getColor(R.color.baseColorBlue);
        } else {
            color = getResources().getColor(R.color.baseColorBlue);
        }
        clockView.setTextColor(color);
        clockAmPmView.setTextColor(color);
        dateView.setTextColor(color);
        nextAlarmView.setTextColor(Color.WHITE);
        nightmodeInfoView.setVisibility(View.GONE);
        streamInfoView.setVisibility(View.GONE);
        settingsButton.setTextColor(Color.WHITE);

        //adjust border color of button
        Drawable buttonBgLayer;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            buttonBgLayer = getResources().getDrawable(getButtonBackgroundRes(), getTheme());
        } else {
            buttonBgLayer = getResources().getDrawable(getButtonBackgroundRes());
        }
        StateListDrawable buttonBg = (StateListDrawable) buttonBgLayer;
        GradientDrawable buttonBgCurrent = (GradientDrawable) buttonBg.getCurrent();
        buttonBgCurrent.setStroke(2, color);
        settingsButton.setBackground(buttonBg);

        settingsButton.setVisibility(View.VISIBLE);
        settingsButton.setText(getString(R.string.mainActivity_button_settings)); //restore default text

        alarmIconView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        //hide color slider, restore brightness, release player
        colorSliderWrapper.setVisibility(View.GONE);
        if (brightnessGesture != null){
            brightnessGesture.restore();
        }
        release();
        if (volumeBackup != null) {
            volumeBackup.restore(this);
        }
    }

    /**
     * Landscape uses the rounded-corner button background, every other orientation the round one.
     */
    private int getButtonBackgroundRes() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? R.drawable.button_bg_rounded_corners
                : R.drawable.button_bg_round;
    }

    /**
     * Replaces any running countdown with one that ticks every 60000 ms for timerDuration and
     * writes its text into streamInfoView.
     */
    private void startCountdown() throws JSONException {
        if (countDownTimer != null){
            countDownTimer.cancel();
        }

        countDownTimer = new SleepTimerCountDown(this, this.timerDuration, 60000, streamInfoView,
                streamJson.getString("title")){
            @Override
            public void onFinish(){

                MainActivity.this.release();

                if (volumeBackup != null) {
                    volumeBackup.restore(MainActivity.this);
                }

                settingsButton.setVisibility(View.VISIBLE);
                streamInfoView.setVisibility(View.INVISIBLE);

                state = NightmodeState.NIGHTMODE_ON;
            }
        };
        countDownTimer.start();
    }

    /**
     * Saved as a Serializable under "currentState" and read back in onCreate.
     */
    enum NightmodeState {DEFAULT, NIGHTMODE_ON, NIGHTMODE_ON_PLAYER_ON}
}
