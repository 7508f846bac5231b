/*
 * Tests the ringtone, notification, alarm and share entries of a song's context menu in the
 * Audio572904 activity, using the start and choose helpers from TrackInfoTest. A receiver records
 * broadcasts whose actions start with the SetRingtoneService prefix, keeping only the text after
 * the last dot, in results. A stub media provider records every inserted row in inserted and
 * returns ids 1, 2, 3 in insert order. The tests check the copied files, the inserted values and
 * the system settings. They also check what happens when permissions are refused, a track is a
 * live stream, storage is unmounted, or a remote song has not been downloaded yet.
 */
package com.melvalin.songs.lasthits;

import static com.melvalin.songs.lasthits.TrackInfoTest.choose;
import static com.melvalin.songs.lasthits.TrackInfoTest.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private AppHost host;
    /**
     * Holds broadcast names such as "RINGTONE_SET" or "ERROR", in the order they arrive.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * The values at index i went with the insert that returned id i + 1.
     */
    private final List<ContentValues> inserted = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost();
        // Storage is mounted by default; one test unmounts it for a single choice and then mounts
        // it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // The greedy ".*\\." removes everything up to the last dot, so
                // "com.melvalin.songs.lasthits.SetRingtoneService.ERROR" becomes "ERROR".
                results.add(intent.getAction().replaceFirst(".*\\.", ""));
            }
        }, filter("RINGTONE_SET", "ERROR"));
        // The device's media store, as far as the service uses it.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override
            public Uri insert(final Uri uri, final ContentValues values) {
                inserted.add(values);
                // The id is the count after adding, so the first insert returns the uri with /1
                // appended, the second /2, and so on.
                return ContentUris.withAppendedId(uri, inserted.size());
            }

            @Override
            public int delete(final Uri uri, final String selection, final String[] args) {
                return 0;
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(final Uri uri, final String[] columns, final String selection, final String[] args,
                                final String order) {
                return null;
            }

            @Override
            public String getType(final Uri uri) {
                return null;
            }

            @Override
            public int update(final Uri uri, final ContentValues values, final String selection, final String[] args) {
                return 0;
            }
        });
    }

    /**
     * Adds the service prefix to each action and the default category, so broadcasts that carry
     * that category still match.
     */
    private static IntentFilter filter(final String... actions) {
        final IntentFilter filter = new IntentFilter();
        for (final String action : actions) {
            filter.addAction("com.melvalin.songs.lasthits.SetRingtoneService." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Returns null for a setting that has never been written.
     */
    private String setting(final String name) {
        return Settings.System.getString(host.app.getContentResolver(), name);
    }

    @Test
    public void eachTypeCopiesTheSongOutAndBecomesTheDefault() throws IOException {
        // The storage permission is granted up front, so none of the three choices stops to ask
        // for it.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Audio572904 activity = start(host).get();

        // Rows 0 to 2 with entries 1 to 3, which the expected table pairs as ringtone,
        // notification and alarm for the three bundled songs.
        choose(activity, 0, 1);
        choose(activity, 1, 2);
        choose(activity, 2, 3);
        host.settle();

        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", results.toString());
        // Each row holds the setting name, the public directory, the asset file name and the flag
        // column that the inserted row must set.
        final String[][] expected = {
            {Settings.System.RINGTONE, Environment.DIRECTORY_RINGTONES, "morning_tone.wav", "is_ringtone"},
            {Settings.System.NOTIFICATION_SOUND, Environment.DIRECTORY_NOTIFICATIONS, "evening_chord.wav", "is_notification"},
            {Settings.System.ALARM_ALERT, Environment.DIRECTORY_ALARMS, "night_pulse.wav", "is_alarm"}};
        for (int type = 0; type < 3; type++) {
            final File copy = new File(Environment.getExternalStoragePublicDirectory(expected[type][1]), expected[type][2]);
            try (AssetFileDescriptor song = host.app.getAssets().openFd(expected[type][2])) {
                // An equal byte count shows the copy has the whole asset.
                assertEquals(song.getLength(), copy.length());
            }
            assertEquals(copy.getAbsolutePath(), inserted.get(type).getAsString("_data"));
            assertTrue(inserted.get(type).getAsBoolean(expected[type][3]));
            // The stub provider gave the type's insert id type + 1, so the setting must end with
            // that id; the volume segment may be anything.
            assertTrue(setting(expected[type][0]).matches("content://media/.*/audio/media/" + (type + 1)));
        }
    }

    @Test
    public void refusedPermissionsLeaveNothingSet() throws IOException {
        // Write-settings access is refused first, so the activity has to ask for it before doing
        // anything else.
        final AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
            AppOpsManager.MODE_ERRORED);
        final Audio572904 activity = start(host).get();

        choose(activity, 0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so that the click on the dialog takes effect before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        final Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

        // The user allows writing settings, then refuses the storage permission.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
            AppOpsManager.MODE_ALLOWED);
        // Delivers the settings screen's result after allowing the op. The activity then asks for
        // the storage permission, as checked next.
        shadowOf(activity).receiveResult(settings, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Denying storage ends the attempt, so no setting is written and no broadcast is sent, not
        // even ERROR.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();

        assertNull(setting(Settings.System.RINGTONE));
        assertTrue(results.isEmpty());
    }

    @Test
    public void liveStreamAndMissingStorageAreRefusedAndARemoteSongOnlyOnceDownloaded() throws IOException {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final String song = "http://127.0.0.1:9/far_song.mp3";
        // A live row and a remote stream row, neither of them downloaded.
        final Audio572904 activity = start(host, new String[]{"http://127.0.0.1:9/live", song},
            new String[]{"Live", "Far Song"}, new String[]{"", ""}, new String[]{"live", "stream"}).get();

        choose(activity, 0, 1);
        host.settle();
        assertEquals("A live stream can't be set as ringtone.", ShadowToast.getTextOfLatestToast());
        // Checked with no settle, so the toast about missing storage comes from the activity
        // itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(activity, 1, 2);
        assertEquals("No external storage to save the notification sound.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Setting the remote song as alarm before any download sends ERROR and leaves the alarm
        // setting unset.
        choose(activity, 1, 3);
        host.settle();
        assertEquals("[ERROR]", results.toString());
        assertNull(setting(Settings.System.ALARM_ALERT));

        // Puts a 1234-byte file in place, then records it as the song's cached path and pins it.
        // The same choice then succeeds, and the public copy has exactly 1234 bytes.
        final File download = new File(host.app.getFilesDir(), "far_song.mp3");
        try (FileOutputStream out = new FileOutputStream(download)) {
            out.write(new byte[1234]);
        }
        final AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        cache.setPath(song, download.getAbsolutePath());
        cache.setPinned(song, true);
        choose(activity, 1, 3);
        host.settle();
        assertEquals("[ERROR, RINGTONE_SET]", results.toString());
        assertEquals(1234, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
            "far_song.mp3").length());
        assertNotNull(setting(Settings.System.ALARM_ALERT));
    }

    @Test
    public void shareSendsTheSongsText() throws IOException {
        // Sharing works without the storage permission being granted.
        final Audio572904 activity = start(host).get();

        // Entry 4 on row 1 starts ACTION_SEND with text built from that row's title.
        choose(activity, 1, 4);

        final Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Evening Chord", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
