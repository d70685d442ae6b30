/*
 * Drives PlayerService from end to end against a local StubServer. setUp binds the service,
 * creates a StreamDetailActivity on station 1 and registers a recorder that logs every URL, state,
 * error and title the service reports. Tests play a station through the activity and then wait,
 * via Host.idleUntil, for a state or error to show up in those logs. Station JSON and its stream
 * URL come from the server by id. The last test bypasses the service and feeds PlayerStateObserver
 * directly, backdating its recorded times by reflection to fake elapsed time.
 */
package com.dratara.base.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.dratara.base.Host;
import com.dratara.base.R;
import com.dratara.base.StreamDetailActivity;
import com.dratara.stub.StubServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The player service, bound to a PlayerActivity of the app (the station detail screen). */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    private StubServer server;
    private PlayerService service;
    private StreamDetailActivity activity;
    /**
     * The recorder fills these lists while the test reads and clears them. They are synchronized
     * so writes and polls from different threads don't collide.
     */
    private final List<String> urls = Collections.synchronizedList(new ArrayList<>());
    /**
     * States and errors share this one list, so reached() can wait for either a PlayerState or a
     * PLAYER_ERROR_TYPE.
     */
    private final List<Object> states = Collections.synchronizedList(new ArrayList<>());
    private final List<String> titles = Collections.synchronizedList(new ArrayList<>());

    /** Listens to the service as an activity does. */
    private final IPlayerActivity recorder = new IPlayerActivity() {
        public void onAudioUrlChanged(String audioUrl) { urls.add(audioUrl); }
        public void onPlayerStateChanged(PlayerService.PlayerState state) { states.add(state); }
        public void onPlayerError(PlayerService.PLAYER_ERROR_TYPE error) { states.add(error); }
        public void onMetaDataReceived(String meta) { titles.add(meta); }
        public void onNoMetaDataReceived() { }
    };

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0).useForApp();
        Host.enableAudioDecoding();
        Host.useWifi(false);
        service = Host.bindPlayerService();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamDetailActivity.class);
        // The activity opens on station 1's JSON. Each test then plays its own station through it.
        intent.putExtra("stream", server.station(1));
        // Created, not yet bound: the connection arrives when the main looper runs.
        activity = Robolectric.buildActivity(StreamDetailActivity.class, intent).create().get();
        service.registerListener(recorder);
    }

    @After
    public void tearDown() {
        // Releases the service before stopping the server it may still be streaming from.
        service.releaseCommand();
        server.stop();
    }

    private JSONObject station(int id) throws Exception {
        return new JSONObject(server.station(id));
    }

    private String url(int id) throws Exception {
        return station(id).getString("url");
    }

    /**
     * Returns whether the state or error was logged within 60 seconds of idling the main looper,
     * so callers fail on assertTrue instead of hanging.
     */
    private boolean reached(Object state) {
        return Host.idleUntil(() -> states.contains(state), 60000);
    }

    @Test
    public void playsAStationWithItsIcyTitleAndReleaseStopsIt() throws Exception {
        // Issued before the service is bound: the command waits and runs once bound.
        assertFalse(activity.mBound);
        activity.playUrl(station(8), new String[]{url(8)}, 0.5f);
        assertTrue(reached(PlayerService.PlayerState.STATE_READY));
        // Exactly one URL was tried: station 8 plays straight away, with no retry and no playlist
        // expansion.
        assertEquals(List.of(url(8)), urls);
        // The stream title the server sends for station 8 must reach onMetaDataReceived.
        assertTrue(Host.idleUntil(() -> titles.contains(server.streamTitle(8)), 30000));
        assertEquals(PlayerService.PlayerState.STATE_READY, activity.getCurrentState());
        activity.release();
        // No idling happens after release, so STOPPED_BY_USER must already be the last logged
        // state when the call returns.
        assertEquals(PlayerService.PlayerState.STATE_STOPPED_BY_USER, states.get(states.size() - 1));
        assertEquals(PlayerService.PlayerState.STATE_STOPPED_BY_USER, service.getCurrentPlayerState());
    }

    @Test
    public void aDeadFirstUrlMovesOnToTheNext() throws Exception {
        // Station 29's URL does not play, so the log must show both URLs in the given order, and
        // the second one leads to READY.
        activity.playUrl(station(29), new String[]{url(29), url(9)}, 1f);
        assertTrue(reached(PlayerService.PlayerState.STATE_READY));
        assertEquals(List.of(url(29), url(9)), urls);
    }

    @Test
    public void aForbiddenStationReportsForbidden() throws Exception {
        activity.playUrl(station(13), new String[]{url(13)}, 1f);
        // FORBIDDEN must come alone, without a generic UNKNOWN error reported as well.
        assertTrue(reached(PlayerService.PLAYER_ERROR_TYPE.FORBIDDEN));
        assertFalse(states.contains(PlayerService.PLAYER_ERROR_TYPE.UNKNOWN));
    }

    @Test
    public void eachPlaylistFormatExpandsToItsStream() throws Exception {
        // Stations 6, 10 and 17 have .m3u, .pls and .asx URLs, which the regex checks first. After
        // each one, the last URL tried must be the server's own stream; for example, id 10 ends at
        // audioBaseUrl + "audio/10". The states list is cleared per station so the previous
        // station's READY does not count.
        for (int id : new int[]{6, 10, 17}) {
            assertTrue(url(id).matches(".*\\.(m3u|pls|asx)"));
            states.clear();
            activity.playUrl(station(id), new String[]{url(id)}, 1f);
            assertTrue(url(id), reached(PlayerService.PlayerState.STATE_READY));
            assertEquals(server.audioBaseUrl() + "audio/" + id, urls.get(urls.size() - 1));
        }
    }

    @Test
    public void theAlarmNotificationCarriesSnoozeAndStop() throws Exception {
        // The call goes through the activity to the bound service, so the looper is idled before
        // the service's last foreground notification is read.
        activity.startForegroundAlarm(R.drawable.ic_logo_notif, "Alarm", "Harbor Pop FM");
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(2, n.actions.length);
        // Order matters: snooze is the first action and stop the second. Each action's
        // PendingIntent must carry its own action string and target StreamDetailActivity.
        String[][] expected = {{activity.getString(R.string.alarmActivity_notification_action_snooze), "AlarmActivity.Snooze"},
                {activity.getString(R.string.alarmActivity_notification_action_stop), "AlarmActivity.Stop"}};
        for (int i = 0; i < 2; i++) {
            assertEquals(expected[i][0], n.actions[i].title.toString());
            Intent target = shadowOf(n.actions[i].actionIntent).getSavedIntent();
            assertEquals(expected[i][1], target.getAction());
            assertEquals(StreamDetailActivity.class.getName(), target.getComponent().getClassName());
        }
    }

    @Test
    public void aPlaybackErrorMovesOnToTheNextUrlOrReportsTheError() throws Exception {
        activity.playUrl(station(1), new String[]{url(1), url(2)}, 1f);
        assertTrue(reached(PlayerService.PlayerState.STATE_READY));
        // With a second URL left, NOT_PLAYING makes the service move to url(2) right away; the
        // check below runs without idling.
        service.onPlaybackError(PlayerStateObserver.PlayerStateObserverErrorType.ERROR_TYPE_NOT_PLAYING);
        assertEquals(List.of(url(1), url(2)), urls);
        states.clear();
        assertTrue(reached(PlayerService.PlayerState.STATE_READY));
        // With no URL left, BAD_RATIO ends in PLAYER_ERROR_TYPE.UNKNOWN as the last logged entry.
        service.onPlaybackError(PlayerStateObserver.PlayerStateObserverErrorType.ERROR_TYPE_BAD_RATIO);
        assertEquals(PlayerService.PLAYER_ERROR_TYPE.UNKNOWN, states.get(states.size() - 1));
        // The activity got it too: the detail screen reports the station broken.
        assertTrue(Host.idleUntil(() -> !server.reports("reportBroken").isEmpty(), 30000));
    }

    @Test
    public void aReferenceAsxKeepsTheCaseOfItsUrlAndSkipsAnEntryWithoutAsf() throws Exception {
        // The only URL tried must be the reference from the .asx, with the mixed-case
        // "MSWMExt=.asf" query intact; no entry without .asf appears in the log.
        activity.playUrl(station(17), new String[]{server.audioBaseUrl() + "audio/17-ref.asx"}, 1f);
        assertTrue(reached(PlayerService.PlayerState.STATE_READY));
        assertEquals(List.of(server.audioBaseUrl() + "audio/17?MSWMExt=.asf"), urls);
    }

    @Test
    public void destroyingTheServiceStopsItsStream() throws Exception {
        activity.playUrl(station(8), new String[]{url(8)}, 1f);
        assertTrue(Host.idleUntil(() -> titles.contains(server.streamTitle(8)), 60000));
        // onDestroy is called directly. Then two seconds of idling, with a condition that never
        // holds, must bring no new title.
        service.onDestroy();
        titles.clear();
        Host.idleUntil(() -> false, 2000);
        assertEquals(0, titles.size());
    }

    /** Moves every recorded state of the observer the given seconds into the past. */
    @SuppressWarnings("unchecked")
    private static void backdate(PlayerStateObserver observer, int seconds) throws Exception {
        // Reflection reaches the private stateTimes map. The entries are copied, the map is
        // cleared, and it is refilled in the copy's order with each Date shifted back. For
        // example, 31 seconds puts a state 31 000 ms earlier than it was.
        Field f = PlayerStateObserver.class.getDeclaredField("stateTimes");
        f.setAccessible(true);
        Map<Date, PlayerService.PlayerState> times = (Map<Date, PlayerService.PlayerState>) f.get(observer);
        Map<Date, PlayerService.PlayerState> copy = new java.util.LinkedHashMap<>(times);
        times.clear();
        copy.forEach((d, s) -> times.put(new Date(d.getTime() - seconds * 1000L), s));
    }

    @Test
    public void theObserverReportsLongBufferingAndABadPlayingRatio() throws Exception {
        List<Object> errors = new ArrayList<>();
        PlayerStateObserver preparing = new PlayerStateObserver(errors::add);
        preparing.start();
        preparing.addPlayerState(PlayerService.PlayerState.STATE_PREPARING);
        // PREPARING now dates 31 seconds back with nothing after it, which must produce
        // NOT_PLAYING.
        backdate(preparing, 31);
        PlayerStateObserver playingMostly = new PlayerStateObserver(errors::add);
        playingMostly.start();
        playingMostly.addPlayerState(PlayerService.PlayerState.STATE_BUFFERING);
        backdate(playingMostly, 10);
        playingMostly.addPlayerState(PlayerService.PlayerState.STATE_READY);
        // After this second shift, BUFFERING lies 35 s back and READY 25 s. That is 10 s buffering
        // against 25 s playing, which must not be reported.
        backdate(playingMostly, 25);
        shadowOf(Looper.getMainLooper()).idle();
        // One idle yields only preparing's NOT_PLAYING; playingMostly stays silent.
        assertEquals(List.of(PlayerStateObserver.PlayerStateObserverErrorType.ERROR_TYPE_NOT_PLAYING), errors);

        PlayerStateObserver bufferingMostly = new PlayerStateObserver(errors::add);
        bufferingMostly.start();
        bufferingMostly.addPlayerState(PlayerService.PlayerState.STATE_BUFFERING);
        backdate(bufferingMostly, 25);
        bufferingMostly.addPlayerState(PlayerService.PlayerState.STATE_READY);
        // Here BUFFERING ends 35 s back and READY 10 s: 25 s buffering against 10 s playing, which
        // must give BAD_RATIO.
        backdate(bufferingMostly, 10);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerStateObserver.PlayerStateObserverErrorType.ERROR_TYPE_BAD_RATIO, errors.get(1));
        assertEquals(2, errors.size());
        playingMostly.stop();
        // The player goes on after an error and still reports its states; the observer, stopped by
        // its error, polls and reports no more.
        preparing.addPlayerState(PlayerService.PlayerState.STATE_BUFFERING);
        // This shift moves PREPARING to 62 s back and BUFFERING to 31 s. Three seconds of looper
        // time still add no error, because preparing stopped after its first report.
        backdate(preparing, 31);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, errors.size());
    }
}
