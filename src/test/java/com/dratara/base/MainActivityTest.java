/*
 * Exercises the launcher's clock screen under Robolectric. setUp starts a local HTTP server whose
 * received requests the tests inspect and forces the 24-hour setting; tearDown stops the server.
 * launch() binds a fresh real PlayerService, builds the launcher activity and drains the main
 * looper. The tests seed the app's SharedPreferences before a launch and read them back
 * afterwards, covering the date and next-alarm text, release notes against the station-update
 * checks, night mode with its tip, colour slider and brightness, and the sleep timer playing a
 * picked station. Background work is waited for with await or Host.idleUntil, which step the main
 * looper while real threads run.
 */
package com.dratara.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.dratara.base.player.PlayerService;
import com.dratara.base.tools.AlarmsTest;
import com.dratara.base.tools.Tip;
import com.dratara.stub.StubServer;
import com.rtugeek.android.colorseekbar.ColorSeekBar;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Clock screen, night mode, sleep timer: the launcher's clock screen as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context app;
    private SharedPreferences preferences;
    private StubServer server;
    /**
     * Reassigned by every launch(), so it always refers to the service bound for the latest
     * screen.
     */
    private PlayerService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // These are the same preferences the app reads and writes, so values committed here are
        // what the next launch sees.
        preferences = ((BaseApplication) app).getPreferences();
        server = StubServer.start(0).useForApp();
        // Times show in 24-hour form unless a test switches this setting to "12".
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ActivityController<? extends MainActivity> launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        service = Host.bindPlayerService();
        ActivityController<com.dratara.app.MainActivity> controller =
                Robolectric.buildActivity(com.dratara.app.MainActivity.class, launch).setup();
        // Runs the work posted to the main thread during setup before the test inspects the
        // screen.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private void releaseNotesSeen() throws Exception {
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The key contains the version name, so this hides the release notes only for the
        // installed version. commit() writes synchronously, before launch reads the value.
        preferences.edit().putBoolean("releaseNotesShown_" + version, true).commit();
    }

    /**
     * Polls every 20 ms and runs the main-looper tasks that are already due, such as callbacks
     * posted by background threads. Unlike Host.idleUntil it never moves the looper clock on.
     * After 10 s of wall time it fails with "timed out".
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(MainActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static long at(String date) throws Exception {
        // Parsed in the default time zone into epoch milliseconds, the form in which the check
        // timestamps are stored.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(date).getTime();
    }

    /** A tap (down and up) at a view's centre, through the activity's own touch dispatch. */
    private static void tap(MainActivity activity, View view) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        // The move ends at the start point, so this is a tap without any drag.
        touch(activity, loc[0] + view.getWidth() / 2f, loc[1] + view.getHeight() / 2f, loc[0] + view.getWidth() / 2f);
    }

    /** Down at (x, y), a move to (toX, y), and up there. */
    private static void touch(MainActivity activity, float x, float y, float toX) {
        // All three events share the down time t, with event times 10 and 20 ms later. Idling
        // afterwards runs the click handlers the views post.
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Draws the window once: the colour slider reports drags only after its first draw. */
    private static void draw(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    // ---- Clock screen ----

    @Test
    public void clockScreenShowsDateAndTheNextAlarmsDayAndTime() throws Exception {
        releaseNotesSeen();
        MainActivity activity = launch().get();
        // The expected date uses the default locale, like the screen, which at this point shows
        // that no alarm is stored.
        assertEquals(new SimpleDateFormat("EEE, MMM d").format(new Date()), text(activity, R.id.textDate));
        assertEquals("No alarm set", text(activity, R.id.textNextAlarm));

        JSONObject alarm = AlarmsTest.alarm("wake", "19:05", Calendar.TUESDAY, true);
        preferences.edit().putString("alarms", new JSONArray().put(alarm).toString()).commit();
        // The weekday comes from the same Alarms.getNextAlarm the app uses, so the assertion holds
        // on whatever day the test runs.
        String day = new SimpleDateFormat("E").format(com.dratara.base.tools.Alarms.getNextAlarm(alarm).getTime());

        // The alarm was stored after the first screen was built, so a new launch is needed to read
        // it.
        activity = launch().get();
        assertEquals("Next alarm: " + day + ", 19:05", text(activity, R.id.textNextAlarm));

        // The 12-hour form shows the hour of the afternoon with "pm".
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        activity = launch().get();
        // 19:05 in 12-hour form: 19 − 12 = 7, zero-padded, with a lowercase "pm".
        assertEquals("Next alarm: " + day + ", 07:05 pm", text(activity, R.id.textNextAlarm));

        // German puts the day before the month.
        RuntimeEnvironment.setQualifiers("de");
        activity = launch().get();
        // Only the pattern changes under the "de" qualifier: the day comes before the month.
        assertEquals(new SimpleDateFormat("EEE, d. MMM").format(new Date()), text(activity, R.id.textDate));
    }

    @Test
    public void dateAndAmPmFollowTheClockPastMidnight() throws Exception {
        releaseNotesSeen();
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        TimeZone zone = TimeZone.getDefault();
        // A zone where it is now 22:xx; the clock then moves to one three hours on, where it is 01:xx of the next day.
        int late = (22 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 24) % 24;
        late = late > 12 ? late - 24 : late;
        try {
            TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(late)));
            MainActivity activity = launch().get();
            assertEquals("PM", text(activity, R.id.textClockAMPM));
            TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(late + 3)));
            // The screen learns of the zone change only through this broadcast, which the looper
            // idle then delivers.
            app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", TimeZone.getDefault().getID()));
            ShadowLooper.idleMainLooper();
            assertEquals("AM", text(activity, R.id.textClockAMPM));
            assertEquals(new SimpleDateFormat("EEE, MMM d").format(new Date()), text(activity, R.id.textDate));
        } finally {
            // Restored in finally so that a failure cannot leave the JVM's default zone shifted
            // for later tests.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void releaseNotesShowOncePerVersionAndHoldBackTheStreamChecks() throws Exception {
        // A stored check time is seeded, but on this first start of the version the release notes
        // must still hold the checks back.
        preferences.edit().putLong("ts_updatedStreamsCheck", at("2026-12-10 00:00:00")).commit();
        MainActivity activity = launch().get();
        Dialog notes = ShadowDialog.getLatestDialog();
        assertTrue(notes.isShowing());
        assertEquals("What is new", text(notes.getWindow().getDecorView(), cn.pedant.SweetAlert.R.id.title_text));
        notes.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        ShadowLooper.idleMainLooper();
        // The sleep gives any background request time to reach the server, so an empty request
        // list shows that no check ran.
        Thread.sleep(300);
        assertTrue(server.requests().isEmpty());

        // Clearing the recorded dialogs makes the await below see only a dialog shown by the
        // second launch.
        ShadowDialog.reset();
        launch();
        // Not again: this start checks the streams instead.
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("New and updated stations",
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), cn.pedant.SweetAlert.R.id.title_text));
    }

    @Test
    public void oldChecksShowNewAndUpdatedStationsAndRefreshTheNextAlarmsStation() throws Exception {
        releaseNotesSeen();
        // The app's device_id must equal the one posted below, as the expected GET query shows.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        // This device asked for a station; the service has added it.
        HttpURLConnection post = (HttpURLConnection) new URL(server.baseUrl() + "api/report/requestNewStation").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write("name=Kiez+Radio&country=DE&device_id=device-7".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());

        JSONObject alarm = AlarmsTest.alarm("wake", "07:00", Calendar.MONDAY, true)
                .put("stream", new JSONObject().put("id", 4).put("title", "Old News").put("url", "http://old/").put("volume", 0.3));
        JSONObject other = AlarmsTest.alarm("nap", "14:00", Calendar.SUNDAY, false)
                .put("stream", new JSONObject().put("id", 9).put("title", "Rock").put("url", "http://rock/").put("volume", 0.5));
        // Order matters: index 0 is the untouched Rock alarm and index 1 is the Old News alarm.
        // ts_updatedStreamCheck is 7300 s old, just over the two hours (7200 s) the per-station
        // refresh waits, so that refresh is due too.
        preferences.edit().putString("alarms", new JSONArray().put(other).put(alarm).toString())
                .putLong("ts_updatedStreamsCheck", at("2026-12-10 00:00:00"))
                .putLong("ts_updatedStreamCheck", System.currentTimeMillis() - 7300 * 1000L).commit();

        launch();
        // Waits for both the dialog and the stored alarms to stop naming Old News, since the test
        // needs both results.
        await(() -> ShadowDialog.getLatestDialog() != null && !preferences.getString("alarms", "").contains("Old News"));

        // Requests are URL-decoded before comparing, so the encoded space in date_since matches
        // the plain text. date_since is the seeded timestamp written back as text.
        assertTrue(server.requests().toString(), server.requests().stream().anyMatch(r -> URLDecoder.decode(r, StandardCharsets.UTF_8)
                .equals("GET /api/report/getUpdatedStreams?date_since=2026-12-10 00:00:00&device_id=device-7")));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("New and updated stations", text(dialog, cn.pedant.SweetAlert.R.id.title_text));
        String message = text(dialog, cn.pedant.SweetAlert.R.id.content_text);
        assertTrue(message, message.contains("Station Kiez Radio was added.\n"));
        for (String name : new String[]{"City News Now", "London Talk News", "Donau Pop"}) {
            assertTrue(message, message.contains("Station " + name + " was updated.\n"));
        }
        assertFalse(message, message.contains("Grachten FM"));
        // The stream check time must have moved to within the last minute.
        assertTrue(preferences.getLong("ts_updatedStreamsCheck", 0) > System.currentTimeMillis() - 60000);

        JSONArray alarms = new JSONArray(preferences.getString("alarms", ""));
        // Alarm 1 (station id 4) takes the server's new title and URL but keeps its own volume of
        // 0.3. Alarm 0 (id 9) stays as stored.
        JSONObject stream = alarms.getJSONObject(1).getJSONObject("stream");
        assertEquals("City News Now", stream.getString("title"));
        assertEquals(server.audioBaseUrl() + "audio/4", stream.getString("url"));
        assertEquals(0.3, stream.getDouble("volume"), 1e-9);
        assertEquals("Rock", alarms.getJSONObject(0).getJSONObject("stream").getString("title"));
    }

    @Test
    public void streamChecksListAtMostFiveRefreshEveryAlarmOfTheStationAndWaitTwoHours() throws Exception {
        releaseNotesSeen();
        JSONObject nap = AlarmsTest.alarm("nap", "14:00", Calendar.SUNDAY, false)
                .put("stream", new JSONObject().put("id", 4).put("title", "Old News").put("url", "http://old/").put("volume", 0.5));
        JSONObject wake = AlarmsTest.alarm("wake", "07:00", Calendar.MONDAY, true)
                .put("stream", new JSONObject().put("id", 4).put("title", "Old News").put("url", "http://old/").put("volume", 0.3));
        // Both alarms use station id 4, with different volumes, and the check time is earlier than
        // in the previous test, so more stations count as changed.
        preferences.edit().putString("alarms", new JSONArray().put(nap).put(wake).toString())
                .putLong("ts_updatedStreamsCheck", at("2026-11-25 00:00:00"))
                .putLong("ts_updatedStreamCheck", System.currentTimeMillis() - 7300 * 1000L).commit();

        launch();
        await(() -> ShadowDialog.getLatestDialog() != null && !preferences.getString("alarms", "").contains("Old News"));
        // six stations changed since then: the first five are listed
        String message = text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), cn.pedant.SweetAlert.R.id.content_text);
        // Five listed lines give five parts, because String.split drops the trailing empty string
        // after the last "\n".
        assertEquals(message, 5, message.split("\n").length);
        assertTrue(message, message.contains("London Talk News") && !message.contains("Madrid Noticias"));
        JSONArray alarms = new JSONArray(preferences.getString("alarms", ""));
        // Every alarm of the station is refreshed, and each keeps its own volume (0.5 and 0.3).
        assertEquals(0.5, alarms.getJSONObject(0).getJSONObject("stream").getDouble("volume"), 1e-9);
        assertEquals("City News Now", alarms.getJSONObject(1).getJSONObject("stream").getString("title"));
        assertEquals(0.3, alarms.getJSONObject(1).getJSONObject("stream").getDouble("volume"), 1e-9);

        // Both checked just now: the next start within two hours asks nothing.
        int asked = server.requests().size();
        launch();
        // A fixed wait plus a looper idle gives any request time to arrive. The request count must
        // not grow.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(server.requests().toString(), asked, server.requests().size());
    }

    @Test
    public void infoButtonOpensInfoAndSettingsButtonTheAlarmList() throws Exception {
        releaseNotesSeen();
        MainActivity activity = launch().get();
        activity.findViewById(R.id.infoBtn).performClick();
        // Each click records one start, read off the queue before the next click.
        assertEquals(InfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.settingsBtn).performClick();
        assertEquals(AlarmListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- Night mode ----

    @Test
    public void nightButtonEntersNightModeWithItsTipOnceAndATapLeavesIt() throws Exception {
        releaseNotesSeen();
        MainActivity activity = launch().get();
        // This wrapper's background is how the tests detect night mode: a ColorDrawable only while
        // the mode is on.
        View wrapper = activity.findViewById(R.id.layout);
        activity.findViewById(R.id.nightmodeBtn).performClick();
        ShadowLooper.idleMainLooper();

        // Night mode paints the wrapper black, shows the colour button, relabels the settings
        // button "Sleep timer", colours the date blue when no colour is stored, and shows the tip
        // once.
        assertEquals(Color.BLACK, ((ColorDrawable) wrapper.getBackground()).getColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nightmodeColorBtn).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.nightmodeBtn).getVisibility());
        assertEquals("Sleep timer", text(activity, R.id.settingsBtn));
        assertEquals(Color.BLUE, ((TextView) activity.findViewById(R.id.textDate)).getCurrentTextColor());
        assertTrue(Tip.isShowing(activity));
        assertEquals("Night clock colour", text(wrapper, R.id.tvTitle));

        // Leaving is tested through the activity's touch dispatch rather than performClick, so the
        // touch goes through the whole view hierarchy.
        tap(activity, activity.findViewById(R.id.textClock));
        assertFalse(wrapper.getBackground() instanceof ColorDrawable);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nightmodeBtn).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.nightmodeColorBtn).getVisibility());
        assertEquals("Alarms", text(activity, R.id.settingsBtn));

        // next time no tip; a turned screen stays in night mode
        ActivityController<? extends MainActivity> controller = launch();
        controller.get().findViewById(R.id.nightmodeBtn).performClick();
        // Rebuilding the activity must keep night mode on, and because the tip was already seen it
        // is not shown again, so its title view does not exist.
        controller.recreate();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        assertTrue(nightMode(activity));
        assertFalse(Tip.isShowing(activity));
        assertNull(activity.findViewById(R.id.tvTitle));
    }

    @Test
    public void colourSliderSetsAndStoresColourAndBrightnessAndKeepsNightModeOpen() throws Exception {
        releaseNotesSeen();
        MainActivity activity = launch().get();
        View wrapper = activity.findViewById(R.id.layout);
        activity.findViewById(R.id.nightmodeBtn).performClick();
        ShadowLooper.idleMainLooper();
        // the tip covers the slider: close it first
        tap(activity, activity.findViewById(R.id.bClose));
        assertFalse(Tip.isShowing(activity));
        tap(activity, activity.findViewById(R.id.nightmodeColorBtn));
        View sliderWrapper = activity.findViewById(R.id.colorSliderWrapper);
        assertEquals(View.VISIBLE, sliderWrapper.getVisibility());
        ShadowLooper.idleMainLooper();
        draw(activity);

        ColorSeekBar slider = activity.findViewById(R.id.colorSlider);
        int[] loc = new int[2];
        slider.getLocationOnScreen(loc);
        // The 40 dp thumb is converted to pixels. left and right are the thumb centres at the
        // bar's ends: at density 1, loc[0] + 20 and loc[0] + width − 20.
        float thumb = 40 * app.getResources().getDisplayMetrics().density;
        float left = loc[0] + thumb / 2, right = loc[0] + slider.getWidth() - thumb / 2, middle = (left + right) / 2;
        // from the middle, over the sleep timer button below the panel: colour bar to its end (magenta), then the alpha bar
        touch(activity, middle, loc[1] + thumb / 2, right);
        // The second drag, 1.75 thumbs down on the alpha bar, releases at the middle. That gives
        // an alpha of about 128 and so a brightness of (255 − 128) / 255 ≈ 0.498.
        touch(activity, middle, loc[1] + thumb * 1.75f, middle);
        // The first drag passed over the sleep timer button, which must not have started anything.
        assertNull(shadowOf(activity).getNextStartedActivity());

        int colour = slider.getColor();
        // Masking drops the alpha byte; 0xFF00FF is the end of the colour bar, and bar position
        // 100 is stored with it.
        assertEquals(0xFF00FF, colour & 0xFFFFFF);
        assertEquals(colour, ((TextView) activity.findViewById(R.id.textDate)).getCurrentTextColor());
        assertEquals(colour, preferences.getInt("nightClockColor", 0));
        assertEquals(100, preferences.getInt("nightClockColorBarPosition", 0));
        float brightness = (255 - 128) / 255f;
        assertEquals(brightness, activity.getWindow().getAttributes().screenBrightness, 0.01);
        assertEquals(brightness, preferences.getFloat("nightModeBrightness", 0), 0.01);

        // with the slider open a tap elsewhere keeps night mode; closed, it leaves
        tap(activity, activity.findViewById(R.id.textClock));
        assertTrue(wrapper.getBackground() instanceof ColorDrawable);
        tap(activity, ((android.view.ViewGroup) sliderWrapper).getChildAt(0)); // its close button
        assertEquals(View.GONE, sliderWrapper.getVisibility());
        tap(activity, activity.findViewById(R.id.textClock));
        assertFalse(wrapper.getBackground() instanceof ColorDrawable);
        // A negative screenBrightness means no override, so the system brightness applies again.
        assertTrue(activity.getWindow().getAttributes().screenBrightness < 0);

        // the next night mode starts with the stored colour, bar position and brightness
        activity = launch().get();
        activity.findViewById(R.id.nightmodeBtn).performClick();
        assertEquals(colour, ((TextView) activity.findViewById(R.id.textClock)).getCurrentTextColor());
        assertEquals(brightness, activity.getWindow().getAttributes().screenBrightness, 0.01);
        assertEquals(0xFF00FF, ((ColorSeekBar) activity.findViewById(R.id.colorSlider)).getColor() & 0xFFFFFF);
    }

    // ---- Sleep timer ----

    /** Night mode on, then the sleep-timer button: the picker starts for a result, as the clock asks for it. */
    private Intent openSleepTimer(MainActivity activity) {
        // Enters night mode, closes the tip that covers the panel, then taps the button that now
        // reads "Sleep timer". The picker must have been started for a result with the sleep-timer
        // flag set.
        activity.findViewById(R.id.nightmodeBtn).performClick();
        ShadowLooper.idleMainLooper();
        tap(activity, activity.findViewById(R.id.bClose));
        tap(activity, activity.findViewById(R.id.settingsBtn));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SelectStreamOverviewActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertTrue(picker.intent.getBooleanExtra(StreamDetailActivity.SHOW_SLEEPTIMER_SPINNER_INTENT_KEY, false));
        return picker.intent;
    }

    /** The picker's result as the station detail returns it in sleep-timer mode. */
    private Intent pick(int id, String title, String path, int minutes) throws Exception {
        // The stream is passed as a JSON string whose URL points at the local server, with a
        // volume backup of 3 and a stopped player state.
        return new Intent()
                .putExtra("stream", new JSONObject().put("id", id).put("title", title)
                        .put("url", server.audioBaseUrl() + path).put("volume", 0.5).toString())
                .putExtra(StreamDetailActivity.SHOW_SLEEPTIMER_SPINNER_INTENT_DURATION_KEY, minutes)
                .putExtra("volumeBackup", 3)
                .putExtra("playerState", PlayerService.PlayerState.STATE_STOPPED_BY_USER);
    }

    private static boolean nightMode(MainActivity activity) {
        // Both conditions are needed: the background alone does not show that the night-mode
        // controls are there.
        return activity.findViewById(R.id.layout).getBackground() instanceof ColorDrawable
                && activity.findViewById(R.id.nightmodeColorBtn).getVisibility() == View.VISIBLE;
    }

    @Test
    public void sleepTimerPlaysThePickedStationWithACountdownAndStopsAtTheEnd() throws Exception {
        releaseNotesSeen();
        // Decoders are added for each test because Robolectric resets the codec list. Volume 5 is
        // the reference that playback changes and the stop must restore.
        Host.enableAudioDecoding();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        ActivityController<? extends MainActivity> controller = launch();
        MainActivity activity = controller.get();
        Intent picker = openSleepTimer(activity);

        // Delivers the result as if the picker had returned it to the clock screen.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, pick(1, "Harbor Pop FM", "audio/1", 10));
        assertTrue(Host.idleUntil(() -> service.getCurrentPlayerState() == PlayerService.PlayerState.STATE_READY, 20000));
        ShadowLooper.idleMainLooper();
        assertTrue(server.requests().contains("GET /audio/1"));
        // The text is the title, an en dash and the minutes left.
        assertEquals("Harbor Pop FM – 10 min left", text(activity, R.id.tvStreamInfo));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvStreamInfo).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.settingsBtn).getVisibility());
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) != 5);
        assertEquals("You are listening to Harbor Pop FM",
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));

        // A new screen (rotation) goes on with what is left of the countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        controller.recreate();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(nightMode(activity));
        assertEquals("Harbor Pop FM – 6 min left", text(activity, R.id.tvStreamInfo));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.settingsBtn).getVisibility());
        assertEquals(PlayerService.PlayerState.STATE_READY, service.getCurrentPlayerState());

        // The remaining six minutes end the timer: the service stops, the volume returns to 5, the
        // foreground notification goes, night mode stays and the sleep timer button comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertEquals(PlayerService.PlayerState.STATE_STOPPED_BY_USER, service.getCurrentPlayerState());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(nightMode(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settingsBtn).getVisibility());
        assertTrue(activity.findViewById(R.id.tvStreamInfo).getVisibility() != View.VISIBLE);
    }

    @Test
    public void aStationLeftPlayingByItsDetailScreenPlaysOnUnderTheSleepTimer() throws Exception {
        releaseNotesSeen();
        Host.enableAudioDecoding();
        MainActivity activity = launch().get();
        Intent picker = openSleepTimer(activity);
        // the detail screen, as the picker opens it for the sleep timer, plays the station; confirmed with 20 minutes
        Intent open = new Intent(app, StreamDetailActivity.class).putExtra(StreamDetailActivity.SHOW_SLEEPTIMER_SPINNER_INTENT_KEY, true)
                .putExtra("stream", new JSONObject().put("id", 2).put("title", "Desert Rock Radio").put("url", server.audioBaseUrl() + "audio/2").toString());
        // A connected WiFi network is set before the detail screen starts playing the station.
        Host.useWifi(true);
        StreamDetailActivity detail = Robolectric.buildActivity(StreamDetailActivity.class, open).setup().get();
        assertTrue(Host.idleUntil(() -> service.getCurrentPlayerState() == PlayerService.PlayerState.STATE_READY, 20000));
        ((Spinner) detail.findViewById(R.id.spSleepTimerDuration)).setSelection(1);
        detail.onConfirmButtonTapped();

        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Exactly one request for the stream shows that the station already playing was not
        // started again.
        assertEquals(1, server.requests().stream().filter("GET /audio/2"::equals).count());
        assertEquals("Desert Rock Radio – 20 min left", text(activity, R.id.tvStreamInfo));
        assertEquals(PlayerService.PlayerState.STATE_READY, service.getCurrentPlayerState());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        assertEquals(PlayerService.PlayerState.STATE_STOPPED_BY_USER, service.getCurrentPlayerState());
        assertTrue(nightMode(activity));
    }

    @Test
    public void aPlayerErrorEndsTheSleepTimerWithANotificationAndKeepsNightMode() throws Exception {
        releaseNotesSeen();
        Host.enableAudioDecoding();
        ActivityController<? extends MainActivity> controller = launch();
        MainActivity activity = controller.get();
        Intent picker = openSleepTimer(activity);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // The picked URL makes the player fail, which must end the timer with notification 18
        // while leaving night mode on.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, pick(13, "Jazzkeller Radio", "audio/forbidden", 30));
        assertTrue(Host.idleUntil(() -> shadowOf(notifications).getNotification(18) != null, 20000));
        Notification error = shadowOf(notifications).getNotification(18);
        assertEquals("Sleep timer stopped", error.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(nightMode(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settingsBtn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tvStreamInfo).getVisibility());

        // The alarm list button takes the notification away.
        tap(activity, activity.findViewById(R.id.textClock));
        activity.findViewById(R.id.settingsBtn).performClick();
        assertNull(shadowOf(notifications).getNotification(18));
    }
}
