/*
 * Takes an alarm from the stored preferences to a ringing AlarmActivity under Robolectric and
 * checks what ringing does: playback through the bound PlayerService, system music volume,
 * vibration, reports the server receives, snooze and stop by touch, by notification action and by
 * auto-stop, fallback sounds, volume ramping and the system's next-alarm entry. Before each test,
 * setUp starts the StubServer for the app, forces 24-hour time, enables audio decoding and binds
 * the service. Each test builds an alarm with alarm() and passes it to ring(). ring() stores,
 * schedules and fires the alarm, then waits for the player to be ready. The test then drives the
 * activity and inspects it through the shared helpers.
 */
package com.dratara.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dratara.base.player.PlayerService;
import com.dratara.base.tools.Alarms;
import com.dratara.base.tools.SchedulingTest;
import com.dratara.base.tools.ShadowJobWork;
import com.dratara.stub.StubServer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** The fired alarm rings in AlarmActivity, through PlayerService and the stand-in stations. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobWork.class)
public class AlarmActivityTest {
    /**
     * Started anew in every setUp and stopped in tearDown; tests read the reports it has received
     * through reports(name).
     */
    private StubServer server;
    private BaseApplication app;
    /**
     * Bound in setUp; tests read the player state from it and take the foreground notification
     * from its shadow.
     */
    private PlayerService service;
    private AudioManager audio;
    private AlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0).useForApp();
        app = (BaseApplication) RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Forcing 24-hour time makes the times the app formats match the HH:mm pattern that
        // assertSnoozed builds for the notification text.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        Host.enableAudioDecoding();
        service = Host.bindPlayerService();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A one-time alarm on every day playing the station at the given volume. */
    private JSONObject alarm(int station, double volume) throws Exception {
        // Every test starts from this base and puts only the fields it needs on top, such as
        // vibration, repeat or autostop. The snoozetime of 5 is the value assertSnoozed checks,
        // both in the countdown and in the five-minute trigger.
        return new JSONObject().put("name", "").put("time", "06:00").put("repeat", false)
                .put("weekdays", new JSONArray("[true,true,true,true,true,true,true]"))
                .put("stream", new JSONObject(server.station(station)).put("volume", volume))
                .put("snoozetime", 5).put("increasevolume", false).put("increasevolumetime", 30)
                .put("vibration", false).put("wifionly", false).put("wifiautoturnon", false)
                .put("systemspeaker", false).put("autostop", 0).put("enabled", true);
    }

    /** Stores and schedules the alarm, fires it and opens the activity AlarmService starts, until it plays. */
    private ActivityController<AlarmActivity> ring(JSONObject alarm) throws Exception {
        // commit returns only after the write, so the stored list is in place before
        // startNextAlarm schedules from it.
        app.getPreferences().edit().putString("alarms", new JSONArray().put(alarm).toString()).commit();
        app.startNextAlarm();
        // The intent the alarm delivers must name AlarmActivity, and the activity is then built
        // from exactly that intent, extras included.
        Intent fired = SchedulingTest.fireNextAlarm();
        assertEquals(AlarmActivity.class.getName(), fired.getComponent().getClassName());
        ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class, fired).setup();
        // Up to 30000 ms of idling for STATE_READY. Later asserts on volume and stream rely on
        // playback having started, so a timeout fails the test here instead of there.
        assertTrue(Host.idleUntil(() -> service.getCurrentPlayerState() == PlayerService.PlayerState.STATE_READY, 30000));
        return controller;
    }

    /**
     * Re-read from preferences each call, so it shows what the activity wrote back, such as
     * enabled or a removed skipUntil.
     */
    private JSONObject stored() throws Exception {
        return new JSONArray(app.getPreferences().getString("alarms", "")).getJSONObject(0);
    }

    /** The system music volume that a player volume gives. */
    private int systemVolume(double volume) {
        // Rounds up, so any nonzero volume gives at least one step; for example, a maximum of 15
        // and a volume of 0.3 give ceil(4.5) = 5.
        return (int) Math.ceil(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volume);
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    private Notification running() {
        // The notification AlarmActivity posts under NOTIFY_ALARM_RUNNING_ID; assertSnoozed reads
        // its text and the stop action is taken from it.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(AlarmActivity.NOTIFY_ALARM_RUNNING_ID);
    }

    /** The intent a notification action sends. */
    private Intent action(Notification notification, int title) {
        // Matches each action's shown title against the string resource and returns the intent
        // saved in its PendingIntent, so the test can deliver it as the system would; a missing
        // title fails the test.
        for (Notification.Action action : notification.actions) {
            if (action.title.toString().equals(app.getString(title))) {
                return shadowOf(action.actionIntent).getSavedIntent();
            }
        }
        throw new AssertionError("no action " + app.getString(title));
    }

    private static void tap(View view, long idleMillis) {
        // Down and up carry the same current uptime, so together they are one quick tap; the idle
        // afterwards lets the activity's delayed tap handling run, 400 ms in the snooze test.
        AlarmListActivityTest.touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        AlarmListActivityTest.touch(view, MotionEvent.ACTION_UP, 10, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(idleMillis));
    }

    /**
     * Two taps whose event times lie 100 ms apart, all given before the looper runs: a retrying web
     * request sleeps on the shared clock, which would otherwise push the second tap past the timeout.
     */
    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // i / 2 * 100 gives offsets 0, 0, 100, 100: each tap's down and up share a time, and
            // the second tap begins 100 ms after the first.
            long at = t + i / 2 * 100;
            MotionEvent event = MotionEvent.obtain(at, at, actions[i], 10, 10, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        // The looper runs only now, after all four events are dispatched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private void assertSnoozed(AlarmActivity activity, long snoozedAt) throws Exception {
        // Runs pending main-looper work so the snooze's effects are in place before they are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerService.PlayerState.STATE_STOPPED_BY_USER, service.getCurrentPlayerState());
        assertFalse(vibrating());
        TextView countdown = activity.findViewById(R.id.tvSnooze);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        // With snoozetime 5 the countdown starts at the text formatted from 5 and 0.
        assertEquals(app.getString(R.string.snoozeCountDownTimer_text, 5, 0), countdown.getText().toString());
        ShadowAlarmManager.ScheduledAlarm again = shadowOf(alarms).peekNextScheduledAlarm();
        // Expected trigger is snoozedAt plus 300000 ms, within 1000 ms to allow for the time
        // between reading the clock and the snooze.
        assertEquals(snoozedAt + 5 * 60 * 1000, again.getTriggerAtMs(), 1000);
        // The snooze alarm carries the stored alarm JSON as its extra, so ringing again uses the
        // same settings.
        assertEquals(stored().toString(), shadowOf(again.operation).getSavedIntent().getStringExtra("alarm"));
        // %SNOOZETIME% is replaced by the trigger time as HH:mm; this only matches because setUp
        // forced 24-hour time.
        assertEquals(app.getString(R.string.alarmActivity_notification_snooze).replace("%SNOOZETIME%",
                new SimpleDateFormat("HH:mm").format(again.getTriggerAtMs())), running().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void firedAlarmPlaysVibratesCountsUpThenTapSnoozesAndDoubleTapStopsAndDisablesIt() throws Exception {
        AlarmActivity activity = ring(alarm(1, 0.6).put("vibration", true)).get();
        assertEquals("Harbor Pop FM", ((TextView) activity.findViewById(R.id.tvStationName)).getText().toString());
        assertEquals(systemVolume(0.6), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(vibrating());
        // The countUp report arrives asynchronously; the test waits up to 10 s for it, then checks
        // that it names stream 1.
        assertTrue(Host.idleUntil(() -> !server.reports("countUp").isEmpty(), 10000));
        assertEquals("1", server.reports("countUp").get(0).get("stream_id"));

        View wrapper = activity.findViewById(R.id.wrapper);
        // Read before the tap so assertSnoozed's 1 s tolerance covers the time the tap takes.
        long now = System.currentTimeMillis();
        tap(wrapper, 400);
        assertSnoozed(activity, now);
        // While snoozed, the double tap finishes the activity, and the one-time alarm is stored
        // disabled.
        doubleTap(wrapper);
        assertTrue(activity.isFinishing());
        assertFalse(stored().getBoolean("enabled"));
        // Nothing is left to ring: the snoozed alarm is gone too.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void foregroundNotificationSnoozesThenTheSnoozeNotificationStopsAndStopClearsASkip() throws Exception {
        // Repeating and carrying skipUntil, so stopping can be seen to drop the skip while the
        // alarm stays enabled.
        ActivityController<AlarmActivity> controller = ring(alarm(1, 0.6).put("repeat", true).put("skipUntil", 1000L));
        long now = System.currentTimeMillis();
        // Snooze comes from the service's foreground notification and stop from the running
        // notification; each is delivered as a new intent to the same activity.
        controller.newIntent(action(shadowOf(service).getLastForegroundNotification(), R.string.alarmActivity_notification_action_snooze));
        assertSnoozed(controller.get(), now);

        controller.newIntent(action(running(), R.string.alarmActivity_notification_action_stop));
        assertTrue(controller.get().isFinishing());
        assertFalse(stored().has("skipUntil"));
        assertTrue(stored().getBoolean("enabled"));
        // The repeating alarm is set again for its next day.
        assertEquals(Alarms.getNextAlarm(stored()).getTimeInMillis(), shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void autoStopStopsAfterItsMinutes() throws Exception {
        ActivityController<AlarmActivity> controller = ring(alarm(1, 0.6).put("autostop", 10));
        // Among all scheduled alarms, picks the one whose intent has INTENT_ACTION_STOP; get()
        // fails the test if there is none.
        ShadowAlarmManager.ScheduledAlarm autoStop = shadowOf(alarms).getScheduledAlarms().stream().filter(scheduled ->
                AlarmActivity.INTENT_ACTION_STOP.equals(shadowOf(scheduled.operation).getSavedIntent().getAction())).findFirst().get();
        // Ten minutes from now, within 5 s because ring() spent time waiting for playback after
        // the stop was scheduled.
        assertEquals(System.currentTimeMillis() + 10 * 60 * 1000, autoStop.getTriggerAtMs(), 5000);
        shadowOf(alarms).fireAlarm(autoStop);
        // Firing starts an activity through the application; handing that intent to the open
        // activity is what stops it.
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        assertTrue(controller.get().isFinishing());
        assertEquals(PlayerService.PlayerState.STATE_STOPPED_BY_USER, service.getCurrentPlayerState());
    }

    /** The url AlarmActivity plays, as it keeps it over a restart. */
    private static String playedUrl(ActivityController<AlarmActivity> controller) {
        // currentStreamUrl is the key the activity saves its played url under; saving state reads
        // it without recreating the activity.
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        return state.getString("currentStreamUrl");
    }

    @Test
    public void deadStationFallsBackToTheBackupSoundAtItsVolumeAndIsReportedBroken() throws Exception {
        String song = new File("stubs/data/tone.ogg").getAbsolutePath();
        // The backup's volume 0.3 differs from the station's 0.6, so the asserted system volume
        // shows which one is in effect.
        ActivityController<AlarmActivity> controller = ring(alarm(29, 0.6)
                .put("backupsound", new JSONObject().put("title", "Tone").put("url", song).put("volume", 0.3)));
        assertEquals(song, playedUrl(controller));
        assertEquals(systemVolume(0.3), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(Host.idleUntil(() -> !server.reports("reportBroken").isEmpty(), 10000));
        // The report waits up to 10 s and must name stream 29.
        assertEquals("29", server.reports("reportBroken").get(0).get("stream_id"));
        // A local file has no titles to wait for: the info line keeps saying what plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(app.getString(R.string.alarmActivity_info_playBackupSound),
                ((TextView) controller.get().findViewById(R.id.tvInfo)).getText().toString());
    }

    @Test
    public void deadStationWithoutAWorkingBackupPlaysTheClassicSoundAtTheStationVolume() throws Exception {
        ActivityController<AlarmActivity> controller = ring(alarm(29, 0.6)
                .put("backupsound", new JSONObject().put("title", "Gone").put("url", "/sdcard/Music/gone.mp3").put("volume", 0.3)));
        assertEquals(Alarms.getClassicAlarmFile(app).getAbsolutePath(), playedUrl(controller));
        assertEquals(systemVolume(0.6), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void increasingVolumeRampsUpToTheStationVolume() throws Exception {
        // A short increasevolumetime lets the ramp be seen within two 10 s waits: first a volume
        // strictly between 0 and the target, then the target itself.
        ring(alarm(1, 0.6).put("increasevolume", true).put("increasevolumetime", 6));
        assertTrue(Host.idleUntil(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0
                && audio.getStreamVolume(AudioManager.STREAM_MUSIC) < systemVolume(0.6), 10000));
        assertTrue(Host.idleUntil(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == systemVolume(0.6), 10000));
    }

    /** What the system's next-alarm entry opens when tapped: the clock screen, with nothing rung. */
    private void assertNextAlarmEntryOpensTheClock() {
        // getNextAlarmClock is the entry the system shows for the next alarm; its show intent must
        // be an activity intent naming MainActivity.
        PendingIntent show = alarms.getNextAlarmClock().getShowIntent();
        assertTrue(shadowOf(show).isActivity());
        assertEquals(com.dratara.app.MainActivity.class.getName(), shadowOf(show).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theSystemsNextAlarmEntryOpensTheClockScreenWhileSnoozingAndAfter() throws Exception {
        // Checked both while the snooze is pending and after stop has rescheduled the repeating
        // alarm.
        ActivityController<AlarmActivity> controller = ring(alarm(1, 0.6).put("repeat", true));
        controller.newIntent(action(shadowOf(service).getLastForegroundNotification(), R.string.alarmActivity_notification_action_snooze));
        assertNextAlarmEntryOpensTheClock();
        controller.newIntent(action(running(), R.string.alarmActivity_notification_action_stop));
        assertNextAlarmEntryOpensTheClock();
    }
}
