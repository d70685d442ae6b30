/*
 * Runs the add-alarm form's backup-sound flow from start to finish under Robolectric. A
 * SQLite-backed provider registered under the MediaStore authority serves three songs. The form
 * starts the music picker, and a typed filter narrows the list. A tap opens the stream detail
 * screen, and that screen's RESULT_OK travels back through the picker to the form. The provider,
 * the songs and the storage permission are all set up before the picker activity is built, because
 * its list is checked right after setup with no wait.
 */
package com.dratara.base;

import static com.dratara.base.StationPickerTest.openFromAddAlarm;
import static com.dratara.base.StationPickerTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The music picker as the add-alarm form opens it for the backup sound. */
@RunWith(RobolectricTestRunner.class)
public class MusicPickerTest {

    /** The device's MediaStore audio table, as the host gives it to the app. */
    public static class MediaStoreAudio extends ContentProvider {
        /**
         * In-memory database (create(null)) holding the single audio table; the test closes it at
         * the end through media.db.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Column names match the MediaStore constants addSong writes: TITLE, ARTIST and DATA
            // are title, artist and _data.
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, _data TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The uri is ignored, so every query under the authority reads the audio table with
            // the caller's projection, selection and sort order.
            return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("audio", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Writes one song through the app's content resolver, so it lands in whichever provider holds
     * the MediaStore authority; it must run after setupContentProvider, as the test does.
     */
    static void addSong(String title, String artist, String path) {
        ContentValues song = new ContentValues();
        song.put(MediaStore.Audio.Media.TITLE, title);
        song.put(MediaStore.Audio.Media.ARTIST, artist);
        song.put(MediaStore.Audio.Media.DATA, path);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
    }

    /**
     * Counts every position as a song, so it expects the list to have no header or footer views.
     */
    static List<String> songTitles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((SelectMusicPickerActivity.Song) list.getItemAtPosition(i)).getSongTitle());
        }
        return titles;
    }

    @Test
    public void listsFiltersAndReturnsAPickedSongAsBackupSound() throws Exception {
        MediaStoreAudio media = Robolectric.setupContentProvider(MediaStoreAudio.class, MediaStore.AUTHORITY);
        addSong("Slow Sunrise", "The Night Owls", "/sdcard/Music/slow_sunrise.mp3");
        addSong("Alarm Bells", "Brass Choir", "/sdcard/Music/alarm_bells.ogg");
        addSong("Morning Light", "The Night Owls", "/sdcard/Music/morning_light.mp3");
        // Granted before the picker activity is created, so any permission check it makes during
        // setup already passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        AddAlarmActivity form = Robolectric.buildActivity(AddAlarmActivity.class).setup().get();
        // Turns the speaker on and taps the backup-sound row; the intent this returns later builds
        // the picker and routes its result back to the form.
        ShadowActivity.IntentForResult opened = openFromAddAlarm(form, R.id.tvSelectedBackupSound);
        assertEquals(SelectMusicPickerActivity.class.getName(), opened.intent.getComponent().getClassName());
        SelectMusicPickerActivity picker = Robolectric.buildActivity(SelectMusicPickerActivity.class, opened.intent).setup().get();
        ListView list = picker.findViewById(R.id.listView);
        // The songs went in as Slow, Alarm, Morning, so this A–Z order must come from the picker's
        // query or its own sorting.
        assertEquals(Arrays.asList("Alarm Bells", "Morning Light", "Slow Sunrise"), songTitles(list));

        // 'owl' is in no title, only in the artist 'The Night Owls' (with a capital O), so the
        // filter searches artists and ignores case; 'Alarm Bells' by 'Brass Choir' drops out.
        type(picker.getWindow().getDecorView(), "owl", false);
        assertEquals(Arrays.asList("Morning Light", "Slow Sunrise"), songTitles(list));

        // Position 1 of the filtered list is 'Slow Sunrise'; its DATA path must reappear as the
        // stream's url.
        shadowOf(list).performItemClick(1);
        ShadowActivity.IntentForResult detail = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(StreamDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        JSONObject song = new JSONObject(detail.intent.getStringExtra("stream"));
        assertEquals("Slow Sunrise", song.getString("title"));
        assertEquals("/sdcard/Music/slow_sunrise.mp3", song.getString("url"));
        assertTrue(detail.intent.getBooleanExtra("playThroughSpeaker", false));

        // The detail screen's OK reaches the picker, which must finish with RESULT_OK; its result
        // intent then goes to the form as the answer to the original request.
        shadowOf(picker).receiveResult(detail.intent, Activity.RESULT_OK, new Intent().putExtra("stream", song.toString()));
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(form).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("Slow Sunrise", ((TextView) form.findViewById(R.id.tvSelectedBackupSound)).getText().toString());
        media.db.close();
    }
}
