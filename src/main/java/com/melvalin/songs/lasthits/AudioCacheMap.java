package com.melvalin.songs.lasthits;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The cached songs, by uri. The service changes it on the main thread while the saver, loader and
 * updater services read or write it on their worker threads, so every access holds the map's lock.
 */
public class AudioCacheMap {
    /** Shared empty map: the "no map yet" marker of AudioCacheService. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Written first in every save and checked on load; a file with any other number fails to load.
     */
    private static final int FILE_VERSION = 1;

    public interface FileDeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    AudioCacheListener.AudioCacheStatusListener statusListener;
    FileDeleteListener deleteListener;

    /**
     * Keyed by song uri and only touched under this object's lock.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Reads the entries of the app file fileName into this map. A missing file throws
     * FileNotFoundException; a cancelled task stops the reading between entries.
     */
    public void load(Context context, String fileName, CancellableTask task) throws IOException {
        // Entries are read into a separate map. An IOException adds nothing, while a cancelled
        // read still adds the entries read before it stopped.
        Map<String, CacheItem> loaded = new HashMap<String, CacheItem>();
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file version in " + fileName);
            }
            int count = in.readInt();
            // The field order here must match save(): key, pinned flag, status name, path flag and
            // path, then progress.
            for (int i = 0; i < count && !task.isCancelled(); i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.available = in.readBoolean();
                try {
                    item.status = CacheItem.Status.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Unknown cache status in " + fileName, e);
                }
                // A false flag means the entry has no path.
                item.filePath = in.readBoolean() ? in.readUTF() : null;
                item.progress = in.readInt();
                loaded.put(key, item);
            }
        } finally {
            in.close();
        }

        synchronized (this) {
            items.putAll(loaded);
        }
    }

    /**
     * Writes this map to the app file fileName, through a temporary file so that a cancelled or
     * failed save leaves the previous file as it was.
     */
    public void save(Context context, String fileName, CancellableTask task) throws IOException {
        ArrayList<String> keys;
        ArrayList<CacheItem> values = new ArrayList<CacheItem>();
        synchronized (this) {
            // Keys and values are taken under the lock; the file writing happens outside it.
            keys = new ArrayList<String>(items.keySet());
            for (String key : keys) {
                values.add(items.get(key).copy());
            }
        }

        String tempName = fileName + ".tmp";
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(tempName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(FILE_VERSION);
            out.writeInt(keys.size());
            // A cancel mid-loop leaves the temporary file shorter than the count written above; it
            // is deleted below.
            for (int i = 0; i < keys.size() && !task.isCancelled(); i++) {
                CacheItem item = values.get(i);
                out.writeUTF(keys.get(i));
                out.writeBoolean(item.available);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.filePath != null);
                if (item.filePath != null) {
                    out.writeUTF(item.filePath);
                }
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }

        File tempFile = context.getFileStreamPath(tempName);
        // A cancel seen here deletes the temporary file even if every entry was written.
        if (task.isCancelled()) {
            tempFile.delete();
        } else if (!tempFile.renameTo(context.getFileStreamPath(fileName))) {
            tempFile.delete();
            throw new IOException("Unable to write " + fileName);
        }
    }

    /**
     * Takes the other map's entries that this one lacks, and those that are downloaded there but
     * not here.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Taken under the other map's lock and merged under this one's, so the two locks are never
        // held together.
        Map<String, CacheItem> otherItems = new HashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                otherItems.put(entry.getKey(), entry.getValue().copy());
            }
        }

        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // An entry already here wins, unless the other map has it downloaded and this one
                // does not.
                if (mine == null || (isDownloaded(entry.getValue()) && !isDownloaded(mine))) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private static boolean isDownloaded(CacheItem item) {
        // Pinned counts as downloaded even when the status says otherwise.
        return item.available || item.status == CacheItem.Status.DOWNLOADED;
    }

    /** True when the song has a pinned downloaded file. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // An empty path counts as not cached.
        return item != null && item.available && item.filePath != null && item.filePath.length() > 0;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return (item != null ? item.filePath : null);
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        // A song without an entry reports NONE, never null.
        return (item != null ? item.status : CacheItem.Status.NONE);
    }

    public void setStatus(String key, CacheItem.Status status) {
        // obtain creates the entry when it is missing, so a status can be set for an unknown key.
        synchronized (this) {
            obtain(key).status = status;
        }

        // Read once into a local; the listener runs after the lock is released.
        AudioCacheListener.AudioCacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setPinned(String key, boolean pinned) {
        obtain(key).available = pinned;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).filePath = path;
    }

    /**
     * A path under getDirectory() named after the uri's last segment, made unique with a number
     * when an existing file or another entry already has that name.
     */
    public synchronized String allocatePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // Anything but letters, digits, '.', '_' and '-' becomes '_'.
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");

        // Because of dot > 0, a name like ".mp3" keeps its whole text as the base, with no
        // extension.
        int dot = name.lastIndexOf('.');
        String base = (dot > 0 ? name.substring(0, dot) : name);
        String extension = (dot > 0 ? name.substring(dot) : "");

        CacheItem own = items.get(key);
        String ownPath = (own != null ? own.filePath : null);
        String directory = getDirectory();
        String path = new File(directory, name).getAbsolutePath();
        // Reaching the key's own current path ends the search, so asking again for the same song
        // can return its existing file.
        for (int n = 1; !path.equals(ownPath) && (new File(path).exists() || isPathUsed(path)); n++) {
            path = new File(directory, base + "-" + n + extension).getAbsolutePath();
        }
        return path;
    }

    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.filePath)) {
                return true;
            }
        }
        return false;
    }

    /** The app's download directory on external storage. */
    public String getDirectory() {
        // Not locked: it reads no map state.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.melvalin.songs.lasthits/files/audio_cache").getAbsolutePath();
    }

    /** The song's entry, or the shared empty item when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null ? item : CacheItem.empty());
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * Callers hold the lock. A missing key gets a new default entry that stays in the map.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
