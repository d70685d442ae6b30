package com.dratara.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.provider.Settings;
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

/** J8: the fired alarm rings in AlarmActivity, through PlayerService and the stand-in stations. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobWork.class)
public class AlarmActivityTest {
    private StubServer server;
    private BaseApplication app;
    private PlayerService service;
    private AudioManager audio;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0).useForApp();
        app = (BaseApplication) RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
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
        return new JSONObject().put("name", "").put("time", "06:00").put("repeat", false)
                .put("weekdays", new JSONArray("[true,true,true,true,true,true,true]"))
                .put("stream", new JSONObject(server.station(station)).put("volume", volume))
                .put("snoozetime", 5).put("increasevolume", false).put("increasevolumetime", 30)
                .put("vibration", false).put("wifionly", false).put("wifiautoturnon", false)
                .put("systemspeaker", false).put("autostop", 0).put("enabled", true);
    }

    /** Stores and schedules the alarm, fires it and opens the activity AlarmService starts. */
    private ActivityController<AlarmActivity> ring(JSONObject alarm) throws Exception {
        app.getPreferences().edit().putString("alarms", new JSONArray().put(alarm).toString()).commit();
        app.startNextAlarm();
        Intent started = SchedulingTest.fireNextAlarm();
        return Robolectric.buildActivity(AlarmActivity.class, started).setup();
    }

    private boolean playing() {
        return service.getCurrentPlayerState() == PlayerService.PlayerState.STATE_READY;
    }

    @Test
    public void firedAlarmPlaysTheStationVibratesShowsSnoozeAndStopAndCountsUp() throws Exception {
        JSONObject alarm = alarm(1, 0.6).put("vibration", true);
        AlarmActivity activity = ring(alarm).get();
        assertEquals("Harbor Pop FM", ((TextView) activity.findViewById(R.id.tvStationName)).getText().toString());
        assertTrue(Host.idleUntil(this::playing, 20000));

        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals((int) Math.ceil(max * 0.6), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertNotNull(foreground);
        assertEquals(app.getString(R.string.alarmActivity_notification_action_snooze), foreground.actions[0].title.toString());
        assertEquals(app.getString(R.string.alarmActivity_notification_action_stop), foreground.actions[1].title.toString());

        assertTrue(Host.idleUntil(() -> !server.reports("countUp").isEmpty(), 10000));
        assertEquals("1", server.reports("countUp").get(0).get("stream_id"));
    }

    private JSONObject stored() throws Exception {
        return new JSONArray(app.getPreferences().getString("alarms", "")).getJSONObject(0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(View view, int action) {
        AlarmListActivityTest.touch(view, action, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    private static PendingIntent action(Notification notification, int title) {
        for (Notification.Action action : notification.actions) {
            if (action.title.toString().equals(RuntimeEnvironment.getApplication().getString(title))) {
                return action.actionIntent;
            }
        }
        throw new AssertionError("no action " + title);
    }

    private void assertSnoozed(AlarmActivity activity, long snoozedAt) throws Exception {
        assertEquals(PlayerService.PlayerState.STATE_STOPPED_BY_USER, service.getCurrentPlayerState());
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        TextView countdown = activity.findViewById(R.id.tvSnooze);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertEquals(app.getString(R.string.snoozeCountDownTimer_text, 5, 0), countdown.getText().toString());
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm again = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertEquals(snoozedAt + 5 * 60 * 1000, again.getTriggerAtMs(), 1000);
        assertEquals(stored().toString(), shadowOf(again.operation).getSavedIntent().getStringExtra("alarm"));
        Notification snooze = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(AlarmActivity.NOTIFY_ALARM_RUNNING_ID);
        assertEquals(app.getString(R.string.alarmActivity_notification_snooze).replace("%SNOOZETIME%",
                new SimpleDateFormat("HH:mm").format(again.getTriggerAtMs())), snooze.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void tapSnoozesAndDoubleTapStopsAndDisablesTheOneTimeAlarm() throws Exception {
        AlarmActivity activity = ring(alarm(1, 0.6).put("vibration", true)).get();
        assertTrue(Host.idleUntil(this::playing, 20000));
        View wrapper = activity.findViewById(R.id.wrapper);
        long now = System.currentTimeMillis();
        touch(wrapper, MotionEvent.ACTION_DOWN);
        touch(wrapper, MotionEvent.ACTION_UP);
        idle(400);
        assertSnoozed(activity, now);

        touch(wrapper, MotionEvent.ACTION_DOWN);
        touch(wrapper, MotionEvent.ACTION_UP);
        idle(100);
        touch(wrapper, MotionEvent.ACTION_DOWN);
        touch(wrapper, MotionEvent.ACTION_UP);
        idle(400);
        assertTrue(activity.isFinishing());
        assertFalse(stored().getBoolean("enabled"));
        // Nothing is left to ring: the snoozed alarm is gone too.
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }

    @Test
    public void notificationSnoozeAndStopReachTheActivityAndStopClearsASkip() throws Exception {
        JSONObject alarm = alarm(1, 0.6).put("repeat", true).put("skipUntil", 1000L);
        ActivityController<AlarmActivity> controller = ring(alarm);
        assertTrue(Host.idleUntil(this::playing, 20000));

        long now = System.currentTimeMillis();
        PendingIntent snooze = action(shadowOf(service).getLastForegroundNotification(), R.string.alarmActivity_notification_action_snooze);
        controller.newIntent(shadowOf(snooze).getSavedIntent());
        idle(100);
        assertSnoozed(controller.get(), now);

        Notification snoozing = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(AlarmActivity.NOTIFY_ALARM_RUNNING_ID);
        controller.newIntent(shadowOf(action(snoozing, R.string.alarmActivity_notification_action_stop)).getSavedIntent());
        idle(100);
        assertTrue(controller.get().isFinishing());
        assertFalse(stored().has("skipUntil"));
        assertTrue(stored().getBoolean("enabled"));
        // The repeating alarm is set again for its next day.
        assertEquals(Alarms.getNextAlarm(stored()).getTimeInMillis(),
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void autoStopStopsAfterItsMinutes() throws Exception {
        ActivityController<AlarmActivity> controller = ring(alarm(1, 0.6).put("autostop", 10));
        assertTrue(Host.idleUntil(this::playing, 20000));
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm autoStop = null;
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarmManager).getScheduledAlarms()) {
            if (AlarmActivity.INTENT_ACTION_STOP.equals(shadowOf(scheduled.operation).getSavedIntent().getAction())) {
                autoStop = scheduled;
            }
        }
        assertNotNull(autoStop);
        assertEquals(System.currentTimeMillis() + 10 * 60 * 1000, autoStop.getTriggerAtMs(), 5000);
        shadowOf(alarmManager).fireAlarm(autoStop);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), started.getComponent().getClassName());
        controller.newIntent(started);
        idle(100);
        assertTrue(controller.get().isFinishing());
        assertEquals(PlayerService.PlayerState.STATE_STOPPED_BY_USER, service.getCurrentPlayerState());
    }

    /** The url AlarmActivity plays, as it keeps it over a restart. */
    private static String playedUrl(ActivityController<AlarmActivity> controller) {
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        return state.getString("currentStreamUrl");
    }

    @Test
    public void deadStationFallsBackToTheBackupSoundAndIsReportedBroken() throws Exception {
        String song = new File("stubs/data/tone.ogg").getAbsolutePath();
        JSONObject alarm = alarm(29, 0.6).put("backupsound", new JSONObject().put("title", "Tone").put("url", song).put("volume", 0.3));
        ActivityController<AlarmActivity> controller = ring(alarm);
        assertTrue(Host.idleUntil(this::playing, 30000));
        assertEquals(song, playedUrl(controller));
        assertEquals((int) Math.ceil(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.3), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(Host.idleUntil(() -> !server.reports("reportBroken").isEmpty(), 10000));
        assertEquals("29", server.reports("reportBroken").get(0).get("stream_id"));
    }

    @Test
    public void deadStationWithoutAWorkingBackupPlaysTheClassicSoundAtTheStationVolume() throws Exception {
        JSONObject alarm = alarm(29, 0.6).put("backupsound",
                new JSONObject().put("title", "Gone").put("url", "/sdcard/Music/gone.mp3").put("volume", 0.3));
        ActivityController<AlarmActivity> controller = ring(alarm);
        assertTrue(Host.idleUntil(this::playing, 30000));
        assertEquals(Alarms.getClassicAlarmFile(app).getAbsolutePath(), playedUrl(controller));
        assertEquals((int) Math.ceil(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.6), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void increasingVolumeRampsUpToTheStationVolume() throws Exception {
        ring(alarm(1, 0.6).put("increasevolume", true).put("increasevolumetime", 3));
        int target = (int) Math.ceil(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.6);
        assertTrue(Host.idleUntil(() -> {
            int v = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            return v > 0 && v < target;
        }, 20000));
        assertTrue(Host.idleUntil(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == target, 10000));
    }
}
