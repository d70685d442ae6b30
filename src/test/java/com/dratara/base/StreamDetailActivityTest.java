/*
 * Robolectric tests for the station detail screen, each opened with the same extras a station
 * picker passes and played against a fresh StubServer bound to a PlayerService in setUp. Tests
 * either drive the real playback path (Wi-Fi on, waiting for the player to reach STATE_READY) or
 * call the activity's callbacks onPlayerStateChanged and onMetaDataReceived directly to check
 * title cleanup and artwork searches. Results are read from the views, from the requests and
 * reports the server recorded, from the AudioManager volumes and from the result intent set by
 * onConfirmButtonTapped. The server is started before the player service is bound, and torn down
 * in the reverse order.
 */
package com.dratara.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dratara.base.player.PlayerService;
import com.dratara.base.tools.FavouritesManager;
import com.dratara.stub.StubServer;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The station detail screen, started as the station pickers and AddAlarmActivity start it. */
@RunWith(RobolectricTestRunner.class)
public class StreamDetailActivityTest {
    private StubServer server;
    private PlayerService service;
    private AudioManager audio;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, so request and report lists start empty and the counts
        // asserted below hold per test.
        server = StubServer.start(0).useForApp();
        Host.enableAudioDecoding();
        service = Host.bindPlayerService();
        // The system AudioManager is read directly so tests can compare stream volumes before and
        // after the screen changes them.
        audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    @After
    public void tearDown() {
        // The player is released before the server it streams from is stopped.
        service.releaseCommand();
        server.stop();
    }

    /** The intent a station picker (e.g. WhatsHotFragment.onStreamSelected) starts the screen with. */
    private StreamDetailActivity open(int stationId, boolean sleepTimer) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamDetailActivity.class);
        intent.putExtra("stream", server.station(stationId));
        intent.putExtra("playThroughSpeaker", false);
        intent.putExtra(StreamDetailActivity.SHOW_SLEEPTIMER_SPINNER_INTENT_KEY, sleepTimer);
        return Robolectric.buildActivity(StreamDetailActivity.class, intent).setup().get();
    }

    /**
     * Generic so callers can assign to Button, TextView and so on without a cast.
     */
    private static <T extends View> T view(Activity a, int id) {
        return a.findViewById(id);
    }

    /**
     * Fails only by returning false, so callers wrap it in assertTrue; the 60000 ms bound gives
     * the player time to connect and buffer.
     */
    private boolean playing() {
        return Host.idleUntil(() -> service.getCurrentPlayerState() == PlayerService.PlayerState.STATE_READY, 60000);
    }

    @Test
    public void playsAtOnceOnWifiAndShowsTheIcyTitleAndItsCover() {
        Host.useWifi(true);
        StreamDetailActivity a = open(1, false);
        // On Wi-Fi the play button is hidden from the start, because playback begins without a
        // tap.
        assertEquals(View.GONE, view(a, R.id.bPlay).getVisibility());
        assertEquals("Harbor Pop FM", ((TextView) view(a, R.id.tvStationName)).getText().toString());
        assertTrue(playing());
        TextView info = view(a, R.id.tvInfo);
        ImageView cover = view(a, R.id.imageView);
        // Waits for three things together: the server saw the artwork request, the cover now holds
        // a bitmap, and that bitmap was not created from a resource id (-1), so it is the
        // downloaded cover rather than a placeholder.
        assertTrue(Host.idleUntil(() -> server.requests().contains("GET /artwork.png")
                && cover.getDrawable() instanceof BitmapDrawable
                && shadowOf(cover.getDrawable()).getCreatedFromResId() == -1, 30000));
        assertEquals(server.streamTitle(1), info.getText().toString());
    }

    @Test
    public void icyTitlesLoseTheirExtraInfoAndEmptyOnesAreNotSearched() {
        // Station 11 is not played here; the callbacks are invoked by hand so the metadata text is
        // fully controlled.
        StreamDetailActivity a = open(11, false);
        TextView info = view(a, R.id.tvInfo);
        a.onPlayerStateChanged(PlayerService.PlayerState.STATE_READY);
        // The text="..." value is kept and the trailing song_spot part dropped, giving "Marina
        // Vale - Paper Boats"; the search then asks for that same text with spaces encoded as plus
        // signs.
        a.onMetaDataReceived("Marina Vale - text=\"Paper Boats\" song_spot=\"M\"");
        assertEquals("Marina Vale - Paper Boats", info.getText().toString());
        assertTrue(Host.idleUntil(() -> searches() == 1, 5000));
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("term=Marina+Vale+-+Paper+Boats")));
        // An empty text value must show the "no information" string and must not start a second
        // search.
        a.onMetaDataReceived("text=\"\"");
        assertEquals(a.getString(R.string.player_state_noInformation), info.getText().toString());
        // The condition is never true, so this just idles 300 ms, long enough for a wrongly
        // started search to reach the server before the count is checked.
        Host.idleUntil(() -> false, 300);
        assertEquals(1, searches());
    }

    @Test
    public void anIcyTitleWithoutItsClosingQuoteKeepsTheRest() {
        StreamDetailActivity a = open(11, false);
        a.onMetaDataReceived("Marina Vale - text=\"Paper Boats");
        assertEquals("Marina Vale - Paper Boats", ((TextView) view(a, R.id.tvInfo)).getText().toString());
    }

    @Test
    public void vonAndMitInsideWordsStayInTheSearchTerm() {
        StreamDetailActivity a = open(11, false);
        a.onPlayerStateChanged(PlayerService.PlayerState.STATE_READY);
        // "Summit" contains "mit", yet the whole title must reach the search term unchanged.
        a.onMetaDataReceived("Anna Smith - Summit");
        assertTrue(Host.idleUntil(() -> searches() == 1, 5000));
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("term=Anna+Smith+-+Summit")));
    }

    private long searches() {
        // Only artwork searches are counted; audio and artwork GETs use other paths.
        return server.requests().stream().filter(r -> r.startsWith("GET /search")).count();
    }

    @Test
    public void offWifiThePlayButtonStartsIt() {
        Host.useWifi(false);
        StreamDetailActivity a = open(2, false);
        Button play = view(a, R.id.bPlay);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(a.getString(R.string.streamDetailActivity_playbtn), play.getText().toString());
        // Idles 300 ms first so that, had the stream started on its own, its audio request would
        // already be recorded.
        Host.idleUntil(() -> false, 300);
        assertFalse(server.requests().contains("GET /audio/2"));
        play.performClick();
        assertEquals(View.GONE, play.getVisibility());
        assertTrue(playing());
    }

    @Test
    public void seekBarSetsTheVolumeOfTheChosenAudioStream() {
        // Runs once for the earpiece path and once for the speaker path; the second uses
        // STREAM_ALARM instead of STREAM_MUSIC.
        for (boolean speaker : new boolean[]{false, true}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamDetailActivity.class);
            intent.putExtra("stream", server.station(3));
            intent.putExtra("playThroughSpeaker", speaker);
            StreamDetailActivity a = Robolectric.buildActivity(StreamDetailActivity.class, intent).setup().get();
            ((SeekBar) view(a, R.id.seekBarVolume)).setProgress(25);
            int stream = speaker ? AudioManager.STREAM_ALARM : AudioManager.STREAM_MUSIC;
            // A quarter of the stream's range, rounded up.
            assertEquals((audio.getStreamMaxVolume(stream) + 3) / 4, audio.getStreamVolume(stream));
        }
    }

    @Test
    public void favouriteToggleAddsAndRemovesTheStation() throws Exception {
        StreamDetailActivity a = open(4, false);
        ToggleButton favourite = view(a, R.id.toggleFavourite);
        JSONObject station = new JSONObject(server.station(4));
        favourite.performClick();
        // Favourites are read back from the activity's own preferences using the same station JSON
        // the intent carried.
        assertTrue(FavouritesManager.isFavourite(a.getPreferences(), station));
        assertEquals(a.getString(R.string.streamDetailActivity_addedToFavourites), ShadowToast.getTextOfLatestToast());
        favourite.performClick();
        assertFalse(FavouritesManager.isFavourite(a.getPreferences(), station));
        assertEquals(a.getString(R.string.streamDetailActivity_removedFromFavourites), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void confirmReturnsTheStationWithItsVolumeAndRestoresTheSystemVolume() throws Exception {
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        StreamDetailActivity a = open(5, false);
        ((SeekBar) view(a, R.id.seekBarVolume)).setProgress(30);
        a.onConfirmButtonTapped();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        JSONObject returned = new JSONObject(shadowOf(a).getResultIntent().getStringExtra("stream"));
        assertEquals(5, returned.getInt("id"));
        // Seek bar progress 30 is returned as a volume of 0.3 inside the station JSON.
        assertEquals(0.3, returned.getDouble("volume"), 1e-9);
        // Without the sleep timer the result carries no duration extra at all.
        assertFalse(shadowOf(a).getResultIntent().hasExtra(StreamDetailActivity.SHOW_SLEEPTIMER_SPINNER_INTENT_DURATION_KEY));
        // Moving the seek bar changed the system music volume; confirming must put back the value
        // read before the screen opened.
        assertEquals(before, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void withTheSleepTimerConfirmAlsoReturnsDurationVolumeBackupAndPlayerState() {
        Host.useWifi(true);
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        StreamDetailActivity a = open(7, true);
        assertEquals(View.VISIBLE, view(a, R.id.spSleepTimerDuration).getVisibility());
        assertTrue(playing());
        ((Spinner) view(a, R.id.spSleepTimerDuration)).setSelection(8);
        a.onConfirmButtonTapped();
        Intent result = shadowOf(a).getResultIntent();
        // Spinner position 8 is one hour past position 7 (120), so 180 minutes.
        assertEquals(180, result.getIntExtra(StreamDetailActivity.SHOW_SLEEPTIMER_SPINNER_INTENT_DURATION_KEY, -1));
        // The system volume from before the screen opened is handed back as volumeBackup, and the
        // player keeps playing after confirm.
        assertEquals(before, result.getIntExtra("volumeBackup", -1));
        assertEquals(PlayerService.PlayerState.STATE_READY, result.getSerializableExtra("playerState"));
        assertEquals(PlayerService.PlayerState.STATE_READY, service.getCurrentPlayerState());

        // Positions 0 to 5 are 10 to 60 minutes, 6 is 90, then whole hours from 2.
        int[][] minutesAt = {{5, 60}, {6, 90}, {7, 120}};
        // Off Wi-Fi these screens wait for the play button, so the loop only checks the
        // spinner-to-minutes mapping.
        Host.useWifi(false);
        for (int[] pair : minutesAt) {
            StreamDetailActivity b = open(7, true);
            ((Spinner) view(b, R.id.spSleepTimerDuration)).setSelection(pair[0]);
            b.onConfirmButtonTapped();
            assertEquals(pair[1], shadowOf(b).getResultIntent().getIntExtra(StreamDetailActivity.SHOW_SLEEPTIMER_SPINNER_INTENT_DURATION_KEY, -1));
        }
    }

    @Test
    public void aPlayerErrorShowsReconnectAndReportsTheStationButForbiddenShowsTheErrorDialog() {
        Host.useWifi(true);
        StreamDetailActivity dead = open(29, false);
        // Station 29 cannot be played; the player error must end in a reportBroken report carrying
        // its id.
        assertTrue(Host.idleUntil(() -> !server.reports("reportBroken").isEmpty(), 60000));
        Map<String, String> report = server.reports("reportBroken").get(0);
        assertEquals("29", report.get("stream_id"));
        Button reconnect = view(dead, R.id.bPlay);
        assertEquals(View.VISIBLE, reconnect.getVisibility());
        assertEquals(dead.getString(R.string.streamDetailActivity_reconnectbtn), reconnect.getText().toString());
        // The toast confirming the report may appear after the report itself, so it is awaited
        // separately.
        assertTrue(Host.idleUntil(() -> dead.getString(R.string.playerActivity_brokenStream_reported).equals(ShadowToast.getTextOfLatestToast()), 5000));

        // Station 13 is refused instead; that case must show the error dialog and must not add a
        // second report, hence the size stays 1.
        StreamDetailActivity forbidden = open(13, false);
        assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog, 60000));
        assertEquals(View.VISIBLE, view(forbidden, R.id.bPlay).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, server.reports("reportBroken").size());
    }

    @Test
    public void afterAStayInTheBackgroundDoneStillRestoresTheSystemVolume() {
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Opened without the playThroughSpeaker or sleep-timer extras, so the screen's defaults
        // for them are used.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamDetailActivity.class).putExtra("stream", server.station(5));
        ActivityController<StreamDetailActivity> controller = Robolectric.buildActivity(StreamDetailActivity.class, intent).setup();
        ((SeekBar) view(controller.get(), R.id.seekBarVolume)).setProgress(90);
        // Sent to the background and back: the state is saved but the screen is not recreated.
        controller.pause().stop().saveInstanceState(new Bundle()).restart().start().resume();
        // Confirm after the round trip must still restore the system volume read before opening,
        // so the backup survives onSaveInstanceState without recreation.
        controller.get().onConfirmButtonTapped();
        assertEquals(before, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
