package com.melvalin.songs.lasthits;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a song the default ringtone, notification sound or alarm sound: copies it to the shared
 * folder of that type, registers the copy with the MediaStore and sets its content URI as the
 * default. Broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.melvalin.songs.lasthits.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.melvalin.songs.lasthits.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.melvalin.songs.lasthits.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.melvalin.songs.lasthits.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.melvalin.songs.lasthits.SetRingtoneService.ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.melvalin.songs.lasthits.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra, the song becomes the phone ringtone.
        final int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;

        // A failure in any step skips the rest, so the default only changes after the copy and the
        // store entry exist.
        try {
            final File file = copyToSharedFolder(audioItem, folder, ringtoneType);
            final Uri uri = addToMediaStore(file, audioItem.title, ringtoneType);
            // Needs the right to write system settings; without it this throws SecurityException.
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (final IOException | SecurityException exception) {
            // SecurityException: the right to write settings was taken back meanwhile.
            result = new Intent(ACTION_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, exception.toString());
        }

        // Every category on an intent must be in a receiver's filter, so receivers need
        // CATEGORY_DEFAULT listed to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Only receivers in this process get the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the song to the shared Ringtones, Notifications or Alarms folder and returns the copy.
     */
    private File copyToSharedFolder(final AudioItem audioItem, final String folder, final int ringtoneType)
        throws IOException {
        final File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(ringtoneType));

        // An existing folder passes. mkdirs also fails when a plain file already holds the path.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create " + directory);
        }

        // The copy keeps the name (and so the type) of the song's file, e.g. "morning_tone.wav".
        final String fileName = Uri.parse(audioItem.uri).getLastPathSegment();
        // A URI with no path has no last segment; the title is used then, giving a name without an
        // extension.
        final File file = new File(directory, fileName != null ? fileName : audioItem.title);
        // The song is opened before the copy is created, so a song that is not downloaded fails
        // without making an empty file.
        final InputStream in = openSong(audioItem, folder);

        try {
            // An earlier copy with the same name is overwritten.
            final OutputStream out = new FileOutputStream(file);

            try {
                final byte[] buffer = new byte[8192];
                int count;

                // read may fill less than the buffer, so only count bytes are written.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        return file;
    }

    /**
     * A bundled song is read from the assets (inside the playlist's folder, if it has one); any
     * other song only from its downloaded file.
     */
    private InputStream openSong(final AudioItem audioItem, final String folder) throws IOException {
        if (audioItem.isAsset()) {
            // For example, folder "hits" and uri "a.mp3" open "hits/a.mp3"; a null or empty folder
            // opens "a.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + audioItem.uri : audioItem.uri);
        }

        // No cache map means the song counts as not downloaded.
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");

        if (cacheMap != null && cacheMap.isCached(audioItem.uri)) {
            return new FileInputStream(cacheMap.getFilePath(audioItem.uri));
        }

        // FileNotFoundException is an IOException, so this ends in the ERROR broadcast.
        throw new FileNotFoundException(audioItem.title + " is not downloaded");
    }

    /**
     * Registers the file as a sound of the given type and returns its content URI.
     */
    private Uri addToMediaStore(final File file, final String title, final int ringtoneType) throws IOException {
        final String path = file.getAbsolutePath();
        // "/x/Ringtones/Tone.MP3" gives "mp3". Without a dot, lastIndexOf is -1 and the whole path
        // is taken, so no type is found and audio/mpeg is used.
        final String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Only the flag of the requested type is true, so the sound is listed for that use alone.
        // IS_MUSIC false keeps it out of music lists.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // Picks the internal or external audio table from the path.
        final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // The store keeps one row per file path (a sound set before, or one the scanner found):
        // the old row goes first, or the insert would be refused.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        final Uri uri = getContentResolver().insert(contentUri, values);

        // insert returns null when the provider does not add the row.
        if (uri == null) {
            throw new IOException("The media store did not take " + path);
        }

        return uri;
    }

    /**
     * Any other type value, including TYPE_ALL, uses the Ringtones folder.
     */
    private static String getDirectoryName(final int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
