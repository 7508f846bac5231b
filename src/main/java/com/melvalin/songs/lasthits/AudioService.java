package com.melvalin.songs.lasthits;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.melvalin.songs.lasthits.Playlist.AdvanceReason;
import com.melvalin.songs.lasthits.Playlist.RepeatMode;
import com.melvalin.songs.lasthits.Playlist.ShuffleMode;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with android.media.MediaPlayer. Clients bind to it (ServiceBinder)
 * and send it PLAY, PAUSE, STOP, PREVIOUS and NEXT intents; it reports its state through local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Mirrored into the playlist and broadcast by name in STATE_CHANGED.
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.melvalin.songs.lasthits.audio.action.";
    private static final String EXTRA_PREFIX = "com.melvalin.songs.lasthits.extra.";
    private static final String BROADCAST_PREFIX = "com.melvalin.songs.lasthits.broadcast.";

    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";

    /**
     * The running service, for the playlist manager's static hand-over. Set on the main thread,
     * read on the manager's worker thread.
     */
    private static volatile AudioService runningService;

    /**
     * Main-looper handler: runnables posted from worker threads run where the player is used.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer mediaPlayer;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private boolean streaming;
    private boolean autoPlay;
    /**
     * Echoed in every STATE_CHANGED. A command without the extra keeps the last value.
     */
    private int playerType;
    /**
     * Position in ms to seek to when the next track has been prepared; used once.
     */
    int resumePosition;
    // A PLAY for a playlist this service does not hold waits here until the playlist is loaded.
    private String pendingPlaylistId;
    /**
     * -1 stands for the playlist's current index, as in onPlayCommand.
     */
    private int pendingTrackIndex = -1;

    /**
     * Hands a playlist the playlist manager has loaded to the running service.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        handOver(loaded);
    }

    /**
     * Hands a playlist the playlist manager has expanded to the running service.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(final Playlist handed) {
        final AudioService service = runningService;

        // runningService is read once, so the check and the post use the same instance.
        if (service != null && handed != null) {
            // The manager calls from its worker thread; the player lives on the main thread.
            service.handler.post(new Runnable() {

                @Override
                public void run() {
                    // The service may have been destroyed or replaced before this runs; the
                    // playlist is then dropped.
                    if (runningService == service) {
                        service.takePlaylist(handed);
                    }
                }
            });
        }
    }

    /**
     * A playlist that a waiting PLAY asked for is taken and its track played. Otherwise a service
     * without a playlist takes it, and starts it when auto-play is on.
     */
    private void takePlaylist(final Playlist handed) {
        // A null id never matches a waiting PLAY.
        final boolean pending = handed.id != null && handed.id.equals(pendingPlaylistId);

        // A playlist that was not asked for and arrives while one is held is ignored; the current
        // one stays.
        if (pending || playlist == null) {
            setPlaylist(handed);
        }

        if (pending) {
            pendingPlaylistId = null;
            play(pendingTrackIndex);
        } else if (autoPlay && playlist == handed && isStopped()) {
            play(handed.getCurrentIndex());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set before any hand-over can reach this instance.
        runningService = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();

        // A newer instance may already have replaced this one, so the field is cleared only if it
        // still points here.
        if (runningService == this) {
            runningService = null;
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent or an intent without an action does nothing.
        final String action = intent != null ? intent.getAction() : null;

        if (action != null) {
            // Taken from every command that carries the extra.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

            if (getPlayAction().equals(action)) {
                onPlayCommand(intent);
            } else if (getPauseAction().equals(action)) {
                pause();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                // When previous() or next() returns false, playback stays as it is.
                if (playlist != null && playlist.previous()) {
                    play(playlist.getCurrentIndex());
                }
            } else if (getNextAction().equals(action)) {
                if (playlist != null && playlist.next(AdvanceReason.MANUAL)) {
                    play(playlist.getCurrentIndex());
                }
            }
        }

        // Not recreated after the process is killed; the next command starts it again.
        return START_NOT_STICKY;
    }

    private void onPlayCommand(final Intent intent) {
        // -1 stands for the playlist's current index.
        final int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        // Without a playlist id, the PLAY applies to whatever playlist is held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The playlist is not here: ask for it to be loaded and play once it is handed over.
            pendingPlaylistId = playlistId;
            pendingTrackIndex = trackIndex;
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

            // Without a load intent nothing is requested, but the PLAY still waits for a matching
            // hand-over.
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (final PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the wait and reports the playlist id as
                    // unplayable.
                    pendingPlaylistId = null;
                    broadcastError(getString(R.string.unable_to_play, playlistId));
                }
            }

            return;
        }

        // With no playlist, -1 stays -1 and play() then returns at once.
        final int index = trackIndex >= 0 || playlist == null ? trackIndex : playlist.getCurrentIndex();

        // Resumes in place only when paused on the same index with the same item still there;
        // otherwise the track is started again.
        if (state == PlayerState.Paused && playlist != null && playlist.isCurrent(index)
            && AudioItem.areEqual(currentItem, playlist.getItem(index))) {
            mediaPlayer.start();
            setState(PlayerState.Playing);
        } else {
            play(index);
        }
    }

    /**
     * Starts the track at the index (-1: the current one) of the playlist: opens its source and
     * prepares the player; onPrepared starts it.
     */
    private void play(final int trackIndex) {
        if (playlist == null) {
            return;
        }

        // -1 can arrive from takePlaylist's pending index, so it is resolved here again.
        final int index = trackIndex >= 0 ? trackIndex : playlist.getCurrentIndex();
        final AudioItem item = playlist.getItem(index);

        // A null item leaves the current player as it is.
        if (item == null) {
            return;
        }

        // The index becomes current before the player is built, so previous and next move from
        // this track.
        playlist.setCurrentIndex(index);
        // Only one player exists at a time: the old one is released before the new one is made.
        releasePlayer();
        // Set before anything can throw, so the error message below names this track.
        currentItem = item;
        streaming = false;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        try {
            if (item.isAsset()) {
                // A bundled song, relative to the playlist's asset folder.
                final String folder = playlist.folder;
                // For example, folder "songs" and uri "a.mp3" give "songs/a.mp3". With no folder,
                // the uri is used as it is.
                final String assetPath = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
                final AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
                // The player no longer needs the descriptor once setDataSource has returned.
                descriptor.close();
            } else {
                // A downloaded song plays from its file, anything else from its URL.
                final AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");

                // Only the map of "audio_cache.dat" is consulted. A song plays from disk only when
                // it is pinned with a non-empty path.
                if (cacheMap != null && cacheMap.isCached(item.uri)) {
                    mediaPlayer.setDataSource(cacheMap.getFilePath(item.uri));
                } else {
                    streaming = true;
                    mediaPlayer.setDataSource(item.uri);
                }
            }

            // Clients hear Preparing and the new track before prepareAsync; onPrepared or onError
            // follows.
            setState(PlayerState.Preparing);
            broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
            mediaPlayer.prepareAsync();
        } catch (final IOException | RuntimeException e) {
            // Read before stop(), which clears currentItem.
            final String text = getNowPlayingText();
            stop();
            broadcastError(getString(R.string.unable_to_play, text));
        }
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            mediaPlayer.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        // Sent after currentItem is cleared, so clients get "".
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
            .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
        // Bound clients keep the service alive; otherwise nothing is left to do.
        stopSelf();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(final MediaPlayer player) {
        // A seek asked for while preparing is applied before start, then forgotten.
        if (resumePosition > 0) {
            player.seekTo(resumePosition);
            resumePosition = 0;
        }

        player.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(final MediaPlayer player) {
        // The playlist's repeat and shuffle modes decide what comes next.
        if (playlist != null && playlist.next(AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer player, final int what, final int extra) {
        final String text = getNowPlayingText();
        stop();
        broadcastError(getString(R.string.unable_to_play, text));

        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void setState(final PlayerState newState) {
        state = newState;

        if (playlist != null) {
            // Mirrored into the playlist, so the playlist carries the player's state too.
            playlist.playerState = newState;
        }

        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
            .putExtra(EXTRA_PREFIX + "STATE", newState.name())
            .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcastError(final String message) {
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    private void broadcast(final Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public void seekTo(final int position) {
        // While preparing, no POSITION_CHANGED is sent; the seek happens in onPrepared.
        if (state == PlayerState.Preparing) {
            // Applied once the track is prepared.
            resumePosition = position;
        } else if (mediaPlayer != null) {
            mediaPlayer.seekTo(position);
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                .putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(final boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayerState getState() {
        return state;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /**
     * The elapsed time in ms, 0 while preparing, -1 without a player.
     */
    public int getPosition() {
        if (mediaPlayer == null) {
            return -1;
        }

        // getCurrentPosition is not asked of a player that is still preparing.
        return state == PlayerState.Preparing ? 0 : mediaPlayer.getCurrentPosition();
    }

    /**
     * The track's length in ms, -1 while it is not known.
     */
    public int getDuration() {
        // Likewise, getDuration is not asked of a player that is still preparing.
        if (mediaPlayer == null || state == PlayerState.Preparing) {
            return -1;
        }

        return mediaPlayer.getDuration();
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * True while the player reads its track from a URL.
     */
    public boolean isStreaming() {
        // The flag is not cleared on release, so the player's presence is checked too.
        return mediaPlayer != null && streaming;
    }

    public boolean hasTrack() {
        return mediaPlayer != null;
    }

    /**
     * The current track's title, its uri when it has no title, "" without a track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }

        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }

        return currentItem.uri != null ? currentItem.uri : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public RepeatMode getRepeatMode() {
        // Without a playlist the modes are OFF and SEQUENTIAL, never null.
        return playlist != null ? playlist.repeatMode : RepeatMode.OFF;
    }

    public ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(final RepeatMode repeatMode) {
        // Without a playlist, the new mode is not kept.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }
}
