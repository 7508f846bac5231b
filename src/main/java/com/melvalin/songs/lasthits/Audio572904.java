/*
 * Shows a list of audio tracks, plays them through a bound AudioService, and keeps an
 * AudioCacheService's per-track download and playback states in step with that list. The list is
 * either built at once from four string-array resources or loaded and expanded in the background
 * by Audio572904_PlaylistManager, whose results come back as local broadcasts handled by
 * PlaylistManagerReceiver. Both services are bound and three broadcast receivers are registered in
 * onStart, and all of them are released again in onStop, so service-dependent code null-checks its
 * references. Player state broadcasts drive the seek bar, time labels, title and play/pause
 * buttons. Long-pressing a track offers ringtone, notification and alarm setting, sharing, a
 * metadata dialog and cache actions, with permission round trips tracked by pendingRequestCode and
 * pendingListPosition.
 */
package com.melvalin.songs.lasthits;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvalin.songs.lasthits.Playlist.AdvanceReason;
import com.melvalin.songs.lasthits.Playlist.RepeatMode;
import com.melvalin.songs.lasthits.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio572904 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the "material"
     * style applies to this activity.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    private static boolean flagEnabled = true;

    /**
     * Position of this class's name in R.array.activity_000_classes, looked up once in onCreate.
     * It stays -1 when no entry matches, and it is passed to ActivityTitles.getTitle to build the
     * fallback share text.
     */
    int activityIndex = -1;

    /**
     * The ringtone (1), notification (2) or alarm (3) action waiting on a settings screen or
     * permission dialog, or -1 when nothing waits. Every outcome, whether done, refused or
     * cancelled, resets it to -1.
     */
    private int pendingRequestCode = -1;

    /**
     * List position that goes with pendingRequestCode. The pair is set together in requestSetAs
     * and requestWriteSettings and cleared together, and onRequestPermissionsResult reads the
     * position once permission arrives.
     */
    private int pendingListPosition = -1;

    /**
     * Set when the player bind connects and nulled in onDestroy; binding is asynchronous, so every
     * use is guarded by a null check or by isPlayingThisPlaylist().
     */
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * On connect it reconciles the two playlists. If the service already holds a non-empty list
     * that isSame as this screen's, the screen adopts the service's instance. If the service holds
     * no list or an empty one, this screen's list is handed to it. If the service holds a
     * different non-empty list, both are left as they are. A pending auto-play request then fires
     * once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder only carries a reference to the service, and get() may yield null, which
            // the later checks allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the lists are reconciled, so the controls compare against this screen's
            // own list, and they are updated again by later broadcasts.
            updateControls();

            // A service paused on this list makes the elapsed-time label blink, as the Paused
            // broadcast does while the screen is open.
            if (audioService != null && isPlayingThisPlaylist()
                && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object means index and state changes made by the
                    // service show up in this screen's list and adapter without copying.
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Zeroing the resume position and turning auto-play off keeps the service
                        // from starting on its own. Playback starts only through the explicit
                        // requests below.
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }

                // autoPlayTrack comes from the launching intent and is consumed here once. For
                // example, an extra of 3 calls playTrackAt(3) and then resets the field to -1, so
                // a later reconnection does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // The icons follow the modes stored in preferences, which the list and the service
            // were just given or already carry.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag changes here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * True once onServiceConnected has run, and false again after onStop unbinds or the service
     * disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so that onStart and
     * playTrackAt do not bind twice. onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;

    private AudioCacheService audioCacheService;
    /**
     * onStart takes this from bindService's return value, so it is already true while the
     * connection is still pending; it guards both the unbind in onStop and the re-bind in onStart.
     */
    private boolean cacheBound;
    /**
     * On connect it makes sure the shared cache index is the open one and asks AudioCacheLoader to
     * merge this screen's own cache file into it. It then starts a CacheSyncTask that reconciles
     * each track's cache record with the files on disk and with the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Switch the service to the shared cache file, saving the one it had open.
            // Tests the length of a fixed literal, so this block always runs.
            if ("audio_cache.dat".length() > 0) {
                // With an index already open under another name, that cache is saved (it stays
                // registered for the saver) before the shared file is opened. An open index with no name opens the shared
                // file with the second argument true.
                if (audioCacheService.currentMap != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFile)) {
                        if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
                            audioCacheService.switchToFile("audio_cache.dat", true);
                        } else {
                            audioCacheService.saveFileToCache(audioCacheService.currentFile);
                            audioCacheService.switchToFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    audioCacheService.switchToFile("audio_cache.dat", false);
                }
            }

            // Merge this activity's own cache file into the shared one.
            // Merges into the shared cache at most once. The merge is skipped while it is already
            // running, or when this activity's file is already the open one.
            if ("Audio572904_cache.dat".length() > 0
                && !AudioCacheService.isNotFound(audioCacheService, "Audio572904_cache.dat")
                && !"Audio572904_cache.dat".equals(audioCacheService.currentFile)) {
                // The loader is started from the cache service's own context, with the file name
                // and the merge-and-delete flag as extras.
                final Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.melvalin.songs.lasthits.extra.FILENAME", "Audio572904_cache.dat");
                intent.putExtra("com.melvalin.songs.lasthits.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // A new task is made on every connection because an AsyncTask instance can execute
            // only once. onStop cancels it, and the task reads this activity's fields from its
            // background thread.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio572904.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // audioCacheService itself is not cleared here, only the bound flag and the listener.
            cacheBound = false;
            audioCacheListener = null;
        }
    };

    private AudioCacheListener audioCacheListener;
    /**
     * The list shown on screen. It is null until it is built from resources or delivered by the
     * playlist manager, and it is replaced wholesale by the service's instance on connect or by a
     * manager broadcast.
     */
    private Playlist playlist;
    /**
     * The last text passed to setTrackTitle. It is saved in instance state and compared with
     * R.string.no_track to decide whether a new title should overwrite it.
     */
    private String statusText;
    /**
     * Both colours start the same and are recomputed by applyTheme. The active colour tints the
     * transport buttons and text; the inactive one tints shuffle and repeat while they are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Toggled on each blink tick, so the label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity; metadata callbacks post through it so
     * dialog changes happen on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each run of the task flips the visibility of the elapsed-time label. startBlink and
     * stopBlink drive it through the Blinker's handler, task, interval and running fields.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time from the service. It reposts itself one second later
     * only while the service reports isPlaying, so the updates stop by themselves after a pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            // A position of -1 means the service has none, and the label then shows 0:00.
            final int seekPosition = audioService.getPosition();

            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(seekPosition);
                setCurrentTime("0:00");
            }

            // Reposted through the seek bar, so removing or recreating the bar's callbacks ends
            // the loop too.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000L);
            }
        }
    };
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * True while the track-info dialog (id 2) is meant to be visible. The dialog's OK button and
     * cancel both clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The item whose metadata is being fetched behind the progress dialog (id 3). It is saved as a
     * Parcelable so a recreated screen resumes the fetch, and it is cleared once results or a
     * failure arrive.
     */
    AudioItem trackInfoItem;
    TrackInfoLoader trackInfoTask;
    /**
     * isNewHtml compares a stream URL with this to skip fetching listener stats again; it is
     * carried through instance state under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * These strings fill the sections of dialog 2, and onSaveInstanceState stores them. An empty
     * or null value hides that section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Inflated once in onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState to
     * fill fields and read the scroll offset.
     */
    private View trackInfoView;

    /**
     * Set from the palette swatch in onToolbarSwatchReady and used as the music controls'
     * background.
     */
    private int toolbarColor;
    /**
     * These feature flags start true and are not changed in this class. They decide which context
     * menu entries and actions are offered.
     */
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * Track index requested by the launching intent, or -1 for none. Whichever of
     * onServiceConnected or refreshAdapter first finds both the service and the list consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * A single Toast is reused so that a new shuffle or repeat message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action from the options menu. It is null before the menu exists and when the
     * menu drops the item because the list cannot expand.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh was requested before the menu existed, so onCreateOptionsMenu expands
     * the action later. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the list is expandable, which keeps the refresh item in the options menu.
     */
    private boolean needRefreshAction;
    /**
     * Broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered, from onStart
     * until onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * When true, the first track starts once both the service and the list are ready; it is reset
     * after any start attempt.
     */
    private boolean autoPlayFirst;
    /**
     * Whether the list comes from the playlist manager (true) or from resources (false). When
     * true, the list is saved on stop and re-requested on restart.
     */
    private boolean playlistExpandable;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Negative positions are ignored; any other position goes to playTrackAt, which itself needs a
     * matching item in the adapter.
     */
    @Override
    public void onItemClick(final int listPosition) {
        if (listPosition < 0) {
            return;
        }

        playTrackAt(listPosition);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the list position, and
     * onContextItemSelected decodes both. For example, a long-press on position 5 with every flag
     * on adds (6,5), (1,5), (2,5), (3,5) and (4,5).
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu contextMenu, final int listPosition) {
        if (playlist == null || !playlist.isValidIndex(listPosition)) {
            return;
        }

        // A position inside the list can still map to a null item; then only the generic header is
        // shown, and the track-info entry is left out.
        final AudioItem audioItem = playlist.getItem(listPosition);

        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, listPosition, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // isCellular() is true when the device has a phone radio, or when no TelephonyManager is
        // available.
        if (ringtoneEnabled && isCellular()) {
            // Group 1 is offered only on devices that isCellular() accepts, and
            // setRingtoneFromTrack repeats that check before it acts.
            contextMenu.add(1, listPosition, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            contextMenu.add(2, listPosition, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            contextMenu.add(3, listPosition, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            contextMenu.add(4, listPosition, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio572904_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The up navigation depends on the theme style rather than on a fixed value.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.hasStyle(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by requestWriteSettings. If the
     * permission is now granted, the saved action resumes through requestSetAs, which may still
     * have to ask for storage permission. Otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values have to be present; a return with nothing pending does
                // nothing even after permission was granted.
                if (pendingRequestCode != -1 && pendingListPosition != -1) {
                    requestSetAs(pendingRequestCode, pendingListPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingListPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this screen's list to the service and starts it at the list's current index.
     * Previous and next go to the service only while it holds this list; otherwise they just move
     * this list's own selection and redraw the rows. Shuffle toggles, and repeat cycles through
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();

        // Play always replaces the service's list with this screen's list, even when the service
        // was playing another one.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                // The action string and component both come from the running service, so the
                // intent reaches the same service class that was bound.
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a list, index 0 is sent.
                final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.melvalin.songs.lasthits.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.melvalin.songs.lasthits.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {

            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // For example, while the service plays another screen's list, Next here only advances
            // this list's highlighted row; nothing audible changes.
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and shows a toast for the new
            // state.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final RepeatMode repeatMode = getRepeatMode();

            // Each tap moves to the next mode in the cycle, and the toast names the new mode.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id holds the list position and the group id holds the action. Groups 11 to 19 are
     * handled here although onCreateItemContextMenu does not add them. Most cases return true
     * straight away; only a queued group 11 download and groups 14 and 15 fall through to the
     * trailing calls.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int listPosition = item.getItemId();
        boolean handled = false;

        // An item without a position is left to the superclass.
        if (listPosition == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 first need system write-settings access, and their numbers double as the
        // request codes later handed to requestSetAs.
        switch (item.getGroupId()) {
            case 1:
                // Without that access the user is sent to the system screen first, and
                // onActivityResult resumes the same request afterwards.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetAs(1, listPosition);
                    } else {
                        requestWriteSettings(1, listPosition);
                    }
                }

                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetAs(2, listPosition);
                    } else {
                        requestWriteSettings(2, listPosition);
                    }
                }

                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetAs(3, listPosition);
                    } else {
                        requestWriteSettings(3, listPosition);
                    }
                }

                return true;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(listPosition);

                        if (audioItem != null) {
                            // An item with neither a title nor a URI yields an empty text, which
                            // is replaced by the activity-title message below.
                            String playText = getNowPlayingText(audioItem);

                            // The share text falls back to the activity's title when the item
                            // gives no text.
                            if (playText.length() == 0) {
                                playText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, playText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                return true;
            case 6:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(listPosition);

                    if (audioItem != null) {
                        // Dialog 3 does the actual work in onPrepareDialog().
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }

                return true;
            // Queues a download whose completion should play the track. The PendingIntent wraps a
            // PLAY intent for AudioService with the track index, playlist id, manager action
            // prefix and a second PendingIntent that reloads the saved playlist file, so the
            // service can rebuild the list itself. Live streams and items that are not cacheable
            // are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listPosition);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLive()) {
                        // PendingIntents that differ only in extras count as the same one. With
                        // flags 0 an existing match would be returned with its old extras, so each
                        // request takes a fresh code.
                        final int saveCode = RequestIdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        // The action string here is a literal, not audioService.getPlayAction(),
                        // because the service may not be bound at this point.
                        final Intent intent = new Intent("com.melvalin.songs.lasthits.audio.action.PLAY", null, this,
                            AudioService.class);
                        intent.putExtra("com.melvalin.songs.lasthits.extra.TRACK_INDEX", listPosition);
                        intent.putExtra("com.melvalin.songs.lasthits.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.melvalin.songs.lasthits.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.melvalin.songs.lasthits.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio572904_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.melvalin.songs.lasthits.extra.TITLE", title);
                        }
                        // The nested load intent names the same JSON file that savePlaylist and
                        // loadPlaylist use, under its own fresh request code.
                        final Intent requestLoadIntent = Audio572904_PlaylistManager.createLoadIntent(this,
                            "Audio572904_playlist.json");
                        intent.putExtra("com.melvalin.songs.lasthits.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestIdGenerator.next(), requestLoadIntent, 0));

                        // A null PendingIntent skips the download and shows the service error
                        // toast instead.
                        final PendingIntent pendingIntent = PendingIntent.getService(this, saveCode, intent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithOptions(audioItem.uri, false, true, pendingIntent);
                            } else {
                                final Intent autoplayIntent = new Intent(
                                    "com.melvalin.songs.lasthits.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                                autoplayIntent.putExtra("com.melvalin.songs.lasthits.extra.FROM_URI", audioItem.uri);
                                autoplayIntent.putExtra("com.melvalin.songs.lasthits.extra.AUTOPLAY", true);
                                autoplayIntent.putExtra("com.melvalin.songs.lasthits.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(autoplayIntent);
                            }

                            break;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                        return true;
                    }
                }

                return true;
            // A plain download with no play-on-finish intent. Live streams and items that are not
            // cacheable are ignored, and the unbound case sends AUTOPLAY as false.
            case 12:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(listPosition);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.melvalin.songs.lasthits.AudioCache.action.DOWNLOAD", null,
                                this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melvalin.songs.lasthits.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.melvalin.songs.lasthits.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }

                return true;
            // A cancel needs the bound cache service because the track's status is read from its
            // open map.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(listPosition);

                    if (audioItem != null) {
                        final String uri = audioItem.uri;

                        // Statuses can only be read when the service has an open map and the item
                        // has a non-empty URI.
                        if (audioCacheService.currentMap != null && uri != null && uri.length() > 0) {
                            final CacheItem.Status status = audioCacheService.currentMap.getStatus(uri);

                            // Only queued or running downloads can be cancelled.
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                final Intent intent = new Intent("com.melvalin.songs.lasthits.FileDownloader.action.CANCEL",
                                    null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.melvalin.songs.lasthits.extra.FROM_URI", uri);
                                intent.putExtra("com.melvalin.songs.lasthits.extra.TIMESTAMP", System.currentTimeMillis());
                                intent.putExtra("com.melvalin.songs.lasthits.extra.AUDIO_CACHE_FILENAME",
                                    audioCacheService.currentFile);
                                audioCacheService.startService(intent);

                                return true;
                            }
                        }
                    }
                }

                return true;
            // Groups 14 and 15 both just start the track at that position.
            case 14:
            case 15:
                playTrackAt(listPosition);

                break;
            // Pause applies only when the service holds this list and the chosen row is its
            // current track; any other row does nothing.
            case 16:
                if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrent(listPosition)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                return true;
            // Stop follows the same rule as pause: it needs this list in the service and the
            // chosen row as its current track.
            case 17:
                if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrent(listPosition)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                return true;
            // Restarts a track from zero. For the track the service is playing, the player seeks
            // to 0; in every case the cache's saved progress for that URI is reset when the cache
            // service is bound. The rows are redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    if (isPlayingThisPlaylist() && playlist.isCurrent(listPosition)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        handled = true;

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(listPosition), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(listPosition), 0);
                        handled = true;
                    }

                    if (handled) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;
            // Deletes the cached copy through the bound service when there is one, or otherwise
            // through a DELETE intent.
            case 19:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(listPosition);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.melvalin.songs.lasthits.AudioCache.action.DELETE", null,
                                this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melvalin.songs.lasthits.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // Only reached from groups 11 and 14/15, which leave the switch with break.
        getEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Inflates the music controls, wires the buttons, sets up the list, finds activityIndex and
     * restores the saved track-info and menu state. It then gets the list either through the
     * playlist manager, for an expandable list, or directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio572904_activity_title);
        // Setting the inflated id to NO_ID keeps the id declared inside the inflated layout
        // instead of replacing it with the stub's id.
        final ViewStub musicControls = findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // A stub that produced no view is hidden so it takes no space.
            musicControls.setInflatedId(View.NO_ID);

            final View inflated = musicControls.inflate();

            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Both views are cached in fields; updatePlayPauseButtons looks them up again if either is
        // still null.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, so it can skip re-measuring its own
        // bounds.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The class name is compared with the package name plus each array entry. For example, an
        // entry "Audio572904" in this package matches, and its array position becomes
        // activityIndex.
        if (activityIndex == -1) {
            final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            final String className = getClass().getName();
            final String classNamePrefix = getPackageName() + ".";

            for (int classNameCtr = 0, classNameCount = classNames.length; classNameCtr < classNameCount
                ; ++classNameCtr) {
                if (className.equals(classNamePrefix + classNames[classNameCtr])) {
                    activityIndex = classNameCtr;

                    break;
                }
            }
        }
        // True when the saved state had the track-info dialog showing or a fetch in progress; it
        // then changes the max age passed to loadPlaylist below.
        boolean restoredState = false;

        if (savedInstanceState != null) {
            restoredState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredState;
            // These keys have to match the ones written in onSaveInstanceState exactly, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                restoredState = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();

        if (intent != null) {
            // -1 means no track was requested. The value is used later by onServiceConnected or
            // refreshAdapter.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is already loading, no second request is sent; its result broadcast
        // will deliver the list.
        if (!Audio572904_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to a day old unless track info is being restored.
                loadPlaylist(playlistExpandable && (!showingTrackInfo && !restoredState)
                    ? 1000L * 60 * 60 * 24L : 0);
            } else {
                // A non-expandable list is built from four parallel resource arrays (files,
                // titles, descriptions, types). The fixed id is the same one expandPlaylist uses.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio572904/playlist_1012838_833090_572904";
                builder.expandState = Playlist.PlaylistBuilder.ExpandState.LOCAL;

                final Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio572904_track_files),
                    resources.getStringArray(R.array.Audio572904_track_titles),
                    resources.getStringArray(R.array.Audio572904_track_descriptions),
                    resources.getStringArray(R.array.Audio572904_track_types));
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = this.getClass().getName();

                playlist = builder.build();
                // The service is normally not bound yet at this point, so refreshAdapter skips its
                // auto-play step and onServiceConnected handles it.
                refreshAdapter();
            }
        } else {
            // A first launch while the manager is busy computes the flags here; after recreation
            // the bundle's saved values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            if (Audio572904_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load content ads.
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyTheme to derive the colours from the toolbar theme attribute instead of
        // from a palette colour.
        applyTheme(-1);
    }

    /**
     * Dialog 2 shows the collected track info, and both of its dismiss paths clear
     * showingTrackInfo so a recreation will not reopen it. Dialog 3 is the indeterminate progress
     * shown while metadata loads.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                // Inflated with no parent, so its layout parameters come from the dialog that
                // hosts it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress also cancels the fetch task (interrupting it) and
                // forgets the item, so no result dialog follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // removeDialog discards the managed dialog, so the next showDialog(3)
                            // rebuilds it through onCreateDialog and onPrepareDialog.
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Share is forced into the action bar. Refresh is kept only for expandable lists, and a
     * refresh requested before the menu existed is shown now that the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareInActionBar false, the share entry is removed rather than left in the
        // overflow.
        if (shareInActionBar) {
            final MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);

            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A refresh requested before the menu existed is shown now that refreshItem can be found.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * The metadata task is cancelled with interruption, and the service reference is dropped so
     * that late callbacks skip service work.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        // Unbinding is left to onStop, which always runs before onDestroy.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items that set handled return true directly. Items that leave it false, including both
     * shuffle entries, are also passed to the superclass, and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only ever shows the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                return true;
            // The scroll position and current track are saved before expansion replaces the list,
            // so refreshAdapter can scroll back afterwards.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;
            // Builds the share text from the service when it has a track. The listening_to string
            // is formatted with the now-playing text, and for a stream a space and the stream URI
            // follow. Without a service track, the list's current item is used, and the activity
            // title is the last resort.
            case R.id.share: {
                String playText = "";

                if (audioService != null && audioService.hasTrack()) {
                    final String trackTitle = audioService.getNowPlayingText();

                    // A title equal to the "no track" placeholder counts as no title.
                    if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                        playText = getString(R.string.listening_to, trackTitle);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null) {
                        if (audioItem.isStream()) {
                            if (playText.length() > 0) {
                                playText += " ";
                            }

                            playText += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Only a list with a selected index (not -1) contributes its current item.
                    playText = getNowPlayingText(playlist.getCurrentItem());
                }

                // The activity-title text is used when neither the service nor the list gave any
                // text.
                if (playText.length() == 0) {
                    playText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playText);
                startActivity(intent);
                handled = true;
            }
            break;
            // The shuffle menu items pass no toast text and leave handled false.
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
            }
            break;
            // Stop goes to the service's own stop action and reports handled even when no service
            // is bound.
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                return true;
            default:
                break;
        }

        // Unhandled items go to the superclass, whose result is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * The scroll position and current track are saved each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Runs on every showDialog call, including re-showing after recreation. For dialog 2 it fills
     * each section, hiding the heading, divider and text of any empty value. For dialog 3 it
     * starts the metadata fetch that later closes the progress and opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The text is only filled while showingTrackInfo is set, so a dialog restored after it was
        // dismissed keeps its old contents.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // A null or empty title shows the "track has no title" string instead.
                    textView.setText((trackInfoTitle != null
                        && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                }

                // The artist, album, year, stream-stats and description sections below all follow
                // the same show-or-hide pattern.
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore scroll position.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posting delays the scroll until the text has been laid out;
                            // scrolling before layout would be clamped to the old, shorter
                            // content.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The item is read from the field once; the callbacks below capture this local copy.
            final AudioItem audioItem = trackInfoItem;

            if (audioItem != null) {
                // Live streams get listener statistics from MetadataTask, while files and assets
                // get tag metadata from their own tasks.
                final boolean live = audioItem.trackType.isLive();

                if (live) {
                    // Stream metadata is only fetched when the URL is not the last one that failed.
                    if (isNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        final MetadataTask metadataTask;
                        // Only the listener-stats callback is used for streams; the song metadata
                        // callback is left empty.
                        final MetadataReceiver metadataReceiver = new MetadataReceiver() {

                            @Override
                            public void onMetadataReceived(ListenerStats shoutcastStats) {
                                showTrackInfo(audioItem, shoutcastStats);
                            }

                            @Override
                            public void onMetadataReceived(SongMetadata songMetadata) {
                            }
                        };
                        // The task is kept in trackInfoTask so that cancelling the progress dialog
                        // or destroying the screen can stop it.
                        metadataTask = new MetadataTask(metadataReceiver);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(audioItem.uri);
                    } else {
                        // show blank info
                        showTrackInfo(audioItem, ListenerStats.empty());
                    }
                } else {
                    // Files and assets report tag data through the song metadata callback, which
                    // moves the results to the handler's thread before touching dialogs.
                    trackInfoItem = audioItem;
                    final MetadataReceiver localMetadataReceiver = new MetadataReceiver() {

                        @Override
                        public void onMetadataReceived(ListenerStats shoutcastStats) {}

                        @Override
                        public void onMetadataReceived(final SongMetadata songMetadata) {
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        // The progress dialog is removed before dialog 2 opens, so
                                        // the two never show at once.
                                        removeDialog(3);

                                        trackInfoItem = null;
                                        trackInfoTitle = songMetadata.getTitle();
                                        trackInfoArtist = songMetadata.getArtist();
                                        trackInfoAlbum = songMetadata.getAlbum();
                                        trackInfoYear = songMetadata.getYear();
                                        // Local files have no stream statistics, so that section
                                        // is emptied and hidden.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(2);
                                    }
                                });
                            }
                        }

                    };

                    // Bundled assets are read through an AssetFileDescriptor; any other URI goes
                    // to FileMetadataTask as a string.
                    if (audioItem.isAsset()) {
                        final AssetMetadataTask assetMetadataTask = new AssetMetadataTask(localMetadataReceiver);
                        trackInfoTask = assetMetadataTask;

                        try {
                            // For example, list folder "music" and item URI "a.mp3" open
                            // "music/a.mp3" from the assets.
                            final String assetsName = playlist != null ? playlist.folder : null;
                            String filePath = audioItem.uri;

                            // Account for embedded subpaths in file name.
                            if (assetsName != null && !"".equals(assetsName)) {
                                filePath = assetsName + "/" + filePath;
                            }
                            // openFd throws IOException for a missing asset or one stored
                            // compressed, which leads to the fallback below.
                            final AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filePath);
                            assetMetadataTask.execute(assetFileDescriptor);
                        } catch (final IOException ioException) {
                            // On failure, dialog 2 opens with only the item's title and
                            // description.
                            ioException.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = audioItem.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any URI that is not an asset is handed to FileMetadataTask unchanged.
                        final FileMetadataTask fileMetadataTask = new FileMetadataTask(localMetadataReceiver);
                        trackInfoTask = fileMetadataTask;
                        fileMetadataTask.execute(audioItem.uri);
                    }
                }
            } else {
                // A restored progress dialog with no pending item is closed. The removal is posted
                // so it runs after the current showDialog call returns.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Each time the menu opens, the radio entries for the current shuffle and repeat modes are
     * checked; an unexpected repeat value falls back to the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeMenuItem != null) {
            final SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();

            if (shuffleModeSubMenu != null) {
                final MenuItem selectedShuffleModeItem = shuffleModeSubMenu
                    .findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (selectedShuffleModeItem != null) {
                    selectedShuffleModeItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenuItem != null) {
            final SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();

            if (repeatModeSubMenu != null) {
                final RepeatMode repeatMode = getRepeatMode();
                // The "off" entry is the default when no other case matches.
                int repeatResId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatResId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        break;
                    case ONE_TRACK:
                        repeatResId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                final MenuItem selectedRepeatModeItem = repeatModeSubMenu.findItem(repeatResId);

                if (selectedRepeatModeItem != null) {
                    selectedRepeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The pending list position saved by requestSetAs says which track to act on once the storage
     * permission is granted. Codes other than 1 to 3 go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            // Request codes 1 to 3 match the ringtone, notification and alarm groups.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingListPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingListPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingListPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending action is cleared after every result, including refusals and codes passed to
        // the superclass.
        pendingRequestCode = -1;
        pendingListPosition = -1;
    }

    /**
     * Receivers are unregistered while the screen is stopped, so results the manager produced
     * meanwhile were missed. For an expandable list it asks again: EXPANDED requests a new
     * expansion, and SAVED reloads the saved file if it is at most 86,400,000 ms (24 h) old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reload();
            final PlaylistStatus playlistManagerStatus = Audio572904_PlaylistManager.getStatus(this);

            // Any other manager status leaves the list as it is.
            if (playlistManagerStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistManagerStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60 * 60 * 24L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause sets the flag
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog state, the pending fetch item, the refresh-menu flags and the
     * status text under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // The pending item is only written while a fetch is in progress, and onCreate treats its
        // presence as restored track-info state.
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while dialog 2 shows; otherwise the
        // key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the player with its START action, then starts and binds the cache service, registers
     * three local receivers and refreshes the controls. The bind flags keep repeated starts from
     * binding twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // A bind that is still pending is not requested again.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // The service is created on demand by BIND_AUTO_CREATE; the bind intent carries the
            // START action and a player type extra of 0.
            final Intent intent = new Intent("com.melvalin.songs.lasthits.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.melvalin.songs.lasthits.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

        }

        if (!cacheBound) {
            // Started as well as bound, so a running download outlives this screen.
            startService(new Intent("com.melvalin.songs.lasthits.AudioCache.action.START", null, this,
                AudioCacheService.class));
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start, and onStop unregisters it and clears the
        // field.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.melvalin.songs.lasthits.broadcast.STATE_CHANGED");
            filter.addAction("com.melvalin.songs.lasthits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melvalin.songs.lasthits.broadcast.POSITION_CHANGED");
            filter.addAction("com.melvalin.songs.lasthits.broadcast.TRACK_CHANGED");
            filter.addAction("com.melvalin.songs.lasthits.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.melvalin.songs.lasthits.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melvalin.songs.lasthits.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // These action strings have to match the ones Audio572904_PlaylistManager broadcasts for
        // this screen.
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                "com.melvalin.songs.lasthits.Audio572904.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melvalin.songs.lasthits.Audio572904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melvalin.songs.lasthits.Audio572904.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melvalin.songs.lasthits.Audio572904.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melvalin.songs.lasthits.Audio572904.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Until onServiceConnected arrives this shows the idle state, because audioService is
        // still null on a first start.
        updateControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving it, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops cached views. The next
     * updateControls and setTrackTitle then look the views up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping the save while one is in progress avoids a second concurrent write of the same
        // JSON file.
        if (playlistExpandable && !Audio572904_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling makes the background loop stop at its next isCancelled() check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A requested bind is released too, before it connects; unbinding resets both flags so
        // onStart() binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // cacheBound may be true for a bind that has not connected yet, and that bind is released
        // too.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing trackTitleView makes the next updateControls reload the title from the service.
        trackTitleView = null;
        seekBar = null;

        // The refresh progress is collapsed because the manager's completion broadcast can no
        // longer arrive once the receivers are gone.
        hideRefreshAction();
    }

    /**
     * A swatch of -1 means none was found; the controls then keep their previous background, but
     * the colours are still re-applied from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int themeColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            final LinearLayout linearLayout = findViewById(R.id.music_controls);

            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 derives the active colour from the toolbar theme attribute, and any other value is used
     * as given. The inactive colour is derived from the active one; if the theme attribute is
     * missing (0), it equals the active colour.
     */
    private void applyTheme(final int themeColor) {
        if (themeColor == -1) {
            final int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                activeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            activeColor = themeColor;
        }

        // Starts equal to the active colour so it has a value when no toolbar theme is defined.
        inactiveColor = activeColor;

        // The theme id is looked up again because the first lookup only happens on the -1 path.
        final int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }

        final ImageView playImageView = findViewById(R.id.play);

        if (playImageView != null) {
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImageView = findViewById(R.id.pause);

        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitleTextView = findViewById(R.id.track_title);

        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(activeColor);
        }

        final TextView currentTimeTextView = findViewById(R.id.time_current);

        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }

        final ImageView prevImageView = findViewById(R.id.prev);

        if (prevImageView != null) {
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextImageView = findViewById(R.id.next);

        if (nextImageView != null) {
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleImageView = findViewById(R.id.indicator_shuffle);

        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatImageView = findViewById(R.id.indicator_repeat);

        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeTextView = findViewById(R.id.time_total);

        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty and a file exists there.
     * CacheSyncTask calls it from its background thread.
     */
    private boolean cacheFileExists(final String path) {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(path).exists();
    }

    /**
     * Below API 23 (M) the permission is granted at install time, so no runtime check exists there
     * and true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Hands the manager a bare playlist with only the id, source and modes, then sends it the
     * resource ids of the four track arrays so it can fill in the tracks. The manager saves the
     * result to the JSON file, and the refresh progress stays up until an EXPANDED or
     * ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.melvalin.songs.lasthits.Audio572904.PlaylistManager.action.EXPAND", null,
            this.getApplicationContext(), Audio572904_PlaylistManager.class);

        // The same fixed id as the list built from resources.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio572904/playlist_1012838_833090_572904";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();

        // The list is passed through a static field on the manager, not through the intent.
        Audio572904_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.melvalin.songs.lasthits.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio572904_track_files);
        intent.putExtra("com.melvalin.songs.lasthits.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio572904_track_titles);
        intent.putExtra("com.melvalin.songs.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio572904_track_descriptions);
        intent.putExtra("com.melvalin.songs.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio572904_track_types);
        intent.putExtra("com.melvalin.songs.lasthits.PlaylistManager.extra.FILENAME", "Audio572904_playlist.json");
        // Tells the manager to save the list after expanding it, so a later loadPlaylist finds it.
        intent.putExtra("com.melvalin.songs.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the refresh progress, or records it as pending if the menu is not ready yet.
        showRefreshAction();
    }

    /**
     * This preference file is named after a generic audio activity rather than this class, so the
     * stored shuffle and repeat modes are read from that file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.melvalin.songs.lasthits.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Always returns "audio_event": "Audio".toLowerCase() gives "audio", followed by "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds "title (artist, album, year)" using only the parts that are present, then appends the
     * URI for streams and wraps the text in R.string.listening_to. For example, title "Song",
     * artist "Band", album "Live" and no year give "Song (Band, Live)" before wrapping. Without a
     * title the URI alone is used.
     */
    private String getNowPlayingText(final AudioItem audioItem) {
        String playText = "";

        if (audioItem != null) {
            final String trackTitle = audioItem.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                playText = trackTitle;
                final String trackArtist = audioItem.artist;
                final String trackAlbum = audioItem.album;
                final String trackYear = audioItem.year;
                final boolean artistPresent = trackArtist != null && trackArtist.length() > 0;
                final boolean albumPresent = trackAlbum != null && trackAlbum.length() > 0;
                final boolean yearPresent = trackYear != null && trackYear.length() > 0;

                // (artist, album, year)
                if (artistPresent || albumPresent || yearPresent) {
                    playText += " (";

                    if (artistPresent) {
                        playText += trackArtist;

                        if (albumPresent) {
                            playText += ", " + trackAlbum;
                        }

                        if (yearPresent) {
                            playText += ", " + trackYear;
                        }
                    } else if (albumPresent) {
                        playText += trackAlbum;

                        if (yearPresent) {
                            playText += ", " + trackYear;
                        }
                    } else if (yearPresent) {
                        playText += trackYear;
                    }

                    playText += ")";
                }

                // Add the stream URL.
                if (audioItem.isStream()) {
                    if (playText.length() > 0) {
                        playText += " ";
                    }

                    playText += audioItem.uri;
                }
            } else {
                // An item with neither a title nor a URI yields "", which stays unwrapped.
                final String uri = audioItem.uri;

                if (uri != null && uri.length() > 0) {
                    playText = audioItem.uri;
                }
            }
        }

        // Only a text is wrapped; callers replace an empty one with the activity title.
        if (playText.length() > 0) {
            playText = getString(R.string.listening_to, playText);
        }

        return playText;
    }

    /**
     * The stored preference wins and defaults to OFF when absent. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode. The fallbacks to the
     * list, the service and OFF only apply when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();

        RepeatMode repeatMode = null;

        // A missing key yields OFF's name, so the result is never null after this call.
        if (prefs != null) {
            repeatMode = RepeatMode
                .valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        // Reached only when no preferences object was returned.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Works like getRepeatMode, using the "PLAYLIST_MODE" key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();

        ShuffleMode shuffleMode = null;

        if (prefs != null) {
            shuffleMode = ShuffleMode
                .valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int resId = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;

                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;

                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;

                break;
            default:
                // Only the three RingtoneManager types used by this screen are accepted; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Used to hide and refuse the ringtone action on devices whose phone type is NONE.
     */
    private boolean isCellular() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * A null URI counts as already seen, so such streams get the blank-info dialog instead of a
     * fetch.
     */
    private boolean isNewHtml(final String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True when the service holds a list isSame as this screen's, whether or not anything is
     * audible at the moment.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected.
     */
    private void linkServicePlaylist(final Playlist newPlaylist) {
        // If the service has no list, the new one is handed over unchanged. If the service's list
        // matches this one field by field, the service's current index is copied over. Otherwise
        // the two must still be isSame, and the item the service plays is searched for in the new
        // list, first by equality and then by URI.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                boolean playlistsEqual = true;

                // The same object needs no field comparison. Callers assign the new list to
                // playlist before calling, so the comparison here is with the new list.
                if (playlist != servicePlaylist) {
                    if (playlist != null) {
                        playlistsEqual = ObjectUtil.equal(servicePlaylist.source, playlist.source)
                            && ObjectUtil.equal(servicePlaylist.id, playlist.id)
                            && ObjectUtil.equal(servicePlaylist.name, playlist.name)
                            && ObjectUtil.equal(servicePlaylist.folder, playlist.folder)
                            && ObjectUtil.equal(servicePlaylist.shuffleMode, playlist.shuffleMode)
                            && ObjectUtil.equal(servicePlaylist.lastUpdated, playlist.lastUpdated)
                            && ObjectUtil.equal(servicePlaylist.repeatMode, playlist.repeatMode)
                            && ObjectUtil.equal(servicePlaylist.expansion, playlist.expansion)
                            && ObjectUtil.equal(servicePlaylist.items, playlist.items)
                            && ObjectUtil.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder);
                    } else {
                        playlistsEqual = false;
                    }
                }

                if (!playlistsEqual) {
                    // A list that is not isSame with the service's is left out entirely; the early
                    // return also skips setPlaylist.
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }

                    int selectedIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is kept only while it still points at the item the
                    // service reports as current.
                    if (selectedIndex == -1
                        || !AudioItem.areEqual(servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
                        final AudioItem playingItem = audioService.getCurrentItem();
                        selectedIndex = -1;

                        if (playingItem != null) {
                            if (newPlaylist.items != null) {
                                for (int ctr = 0, count = newPlaylist.items.size(); ctr < count; ++ctr) {
                                    if (playingItem.equals(newPlaylist.items.get(ctr))) {
                                        selectedIndex = ctr;

                                        break;
                                    }
                                }
                            }

                            // For example, a playing URI "A.mp3" matches an item "a.mp3" at
                            // position 4, which makes 4 the new index.
                            if (selectedIndex == -1) {
                                // No exact match, so match by URI.
                                final String uri = playingItem.uri;

                                if (newPlaylist.items != null && uri != null) {
                                    for (int ctr = 0, count = newPlaylist.items.size(); ctr < count; ++ctr) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(ctr).uri)) {
                                            selectedIndex = ctr;

                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A search that found nothing leaves the new list's own saved index as it was.
                    if (newPlaylist.isValidIndex(selectedIndex)) {
                        newPlaylist.setCurrentIndex(selectedIndex);
                    }
                } else if (newPlaylist.isValidIndex(servicePlaylist.getCurrentIndex())) {
                    // Equal lists: the index saved with the list may be older than the service's.
                    newPlaylist.setCurrentIndex(servicePlaylist.getCurrentIndex());
                }

                // The new list carries the service's current player state, such as Paused.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached both when the service had no list and after the index was reconciled.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Asks the manager to load the saved JSON list, passing the maximum age in milliseconds;
     * onCreate passes 86,400,000 (24 h) or 0 when track-info state is being restored.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.melvalin.songs.lasthits.Audio572904.PlaylistManager.action.LOAD", null,
            this, Audio572904_PlaylistManager.class);

        intent.putExtra("com.melvalin.songs.lasthits.PlaylistManager.extra.FILENAME", "Audio572904_playlist.json");
        intent.putExtra("com.melvalin.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Moves the selection, then plays only if the adapter's list has an item at that position and
     * the service is present; otherwise only the highlight moves. If the service connection was
     * lost, it binds again with the play intent.
     */
    private void playTrackAt(final int listPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(listPosition);
        }

        // The item is read from the adapter's list, which refreshAdapter keeps the same as this
        // screen's.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null
            ? (adapter.playlist != null ? adapter.playlist.getItem(listPosition) : null) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melvalin.songs.lasthits.extra.TRACK_INDEX", listPosition);
            startService(intent);
            // Clearing the cached view makes updateControls replace the title with the new track's
            // text.
            trackTitleView = null;

            // serviceBindRequested is set first so onStart will not start a second bind.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Binds the current playlist to the list, scrolls to the saved list index
     * and starts any pending auto-play.
     */
    private void refreshAdapter() {
        // Without a RecyclerView from onCreate, nothing is bound.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Reads the activity-private preferences that savePlaybackState writes; 0 when nothing was
        // saved.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play starts a track only when the service is stopped, or paused on another list.
        // The request is dropped even when it was not acted on, so it fires at most once.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSame(audioService.getPlaylist());

                // Start only when stopped, or paused on another list.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                // autoPlayTrack is cleared whether or not the track started.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                final boolean samePlaylist = playlist.isSame(audioService.getPlaylist());

                // Start only when stopped, or paused on another list.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }

            autoPlayFirst = false;
        }
    }


    /**
     * Checks the storage permission first. If it is missing, a rationale dialog may come first,
     * and the request is then made with the same code; onRequestPermissionsResult continues with
     * the pending position. With the permission already granted, the action runs now and the
     * pending values are cleared.
     */
    private void requestSetAs(final int requestCode, final int listPosition) {
        pendingRequestCode = requestCode;
        pendingListPosition = listPosition;

        // The check asks at run time for the storage permission, which the ringtone service needs.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
            != PackageManager.PERMISSION_GRANTED) {
            // Should we show a UI with rationale for requesting permission?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    final String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                                    // The code is read from the field when the button is pressed,
                                    // so it still names the action chosen in the menu.
                                    ActivityCompat.requestPermissions(Audio572904.this, permissions, pendingRequestCode);

                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingListPosition = -1;

                                    return;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingListPosition = -1;
                        }
                    });
            } else {
                // No UI for rationale. Request permission.
                final String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                // This passes the same code directly, and it arrives back in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }

            return;
        }

        // Codes 1 to 3 map to the three RingtoneManager types, and other codes are ignored.
        switch (requestCode) {
            case 1:
                setRingtoneFromTrack(listPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromTrack(listPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromTrack(listPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Cleared only after the work was handed on; the permission paths above return earlier and
        // keep the pending values.
        pendingRequestCode = -1;
        pendingListPosition = -1;
    }

    /**
     * Asks before leaving for the system write-settings screen. OK opens it for this package with
     * request code 50, and Cancel, any other button or back-out clears the pending action.
     */
    private void requestWriteSettings(final int requestCode, final int listPosition) {
        pendingRequestCode = requestCode;
        pendingListPosition = listPosition;

        showConfirmDialog(this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            final Intent intent = new Intent(
                                "android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package URI makes the system screen open directly on this app's
                            // entry.
                            intent.setData(Uri.parse("package:com.melvalin.songs.lasthits"));
                            // The result arrives in onActivityResult as request code 50.
                            Audio572904.this.startActivityForResult(intent, 50);
                        }
                        break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingListPosition = -1;

                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(final DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingListPosition = -1;
                }
            });
    }

    /**
     * Stores the first fully visible row, the list's player state and its current index in the
     * activity-private preferences, where refreshAdapter reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example during a fling or on an empty list,
            // and 0 is stored instead.
            listIndex = listIndex != -1 ? listIndex : 0;
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the screen may
                    // be destroyed.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands the current list to the manager through its static field and asks it to write the list
     * to the JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.melvalin.songs.lasthits.Audio572904.PlaylistManager.action.SAVE", null, this,
            Audio572904_PlaylistManager.class);
        intent.putExtra("com.melvalin.songs.lasthits.PlaylistManager.extra.FILENAME", "Audio572904_playlist.json");

        // The static field is overwritten on every call, so the manager saves whichever list was
        // set last.
        Audio572904_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The view is looked up lazily and cached; a layout without that id makes this a no-op.
     */
    private void setCurrentTime(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Applies the mode to the service, to the list and to the icon, and stores it under
     * "REPEAT_MODE". The toast appears only for non-empty text; the menu entries pass null.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Needs mounted external storage and a valid item. Live streams are refused, and on a device
     * that isCellular() rejects only the notification and alarm types are allowed. The actual work
     * happens in SetRingtoneService, which receives the item, the list's folder and the type.
     */
    private void setRingtoneFromTrack(final int listPosition, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.isValidIndex(listPosition) ? playlist.getItem(listPosition) : null;

                if (audioItem != null) {
                    // A stream has no file to copy, so a toast names the type that could not be
                    // set.
                    if (audioItem.trackType.isLive()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else if (isCellular() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // The folder travels with the item, just as the asset path is built in
                        // onPrepareDialog.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melvalin.songs.lasthits.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.melvalin.songs.lasthits.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.melvalin.songs.lasthits.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Shuffles this screen's list, and gives the service's list the same order when the lengths
     * fit, or a shuffle of its own when they do not. Then the icon and the "PLAYLIST_MODE"
     * preference are updated. Switching to SEQUENTIAL only changes the mode field on both lists.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // This local name hides the field; this.playlist below refers to the screen's list.
        final Playlist playlist = audioService != null ? audioService.getPlaylist() : null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean didShuffle = false;

                // Reuse this activity's shuffle order when it fits the service's playlist.
                if (this.playlist != null) {
                    final Playlist playlistToCopy = this.playlist;

                    // The order is copied when the service list is empty or its size matches. For
                    // example, 10 items with an order of size 10 are copied, while 12 items get a
                    // fresh shuffle.
                    if (playlistToCopy != null && playlistToCopy.shuffleOrder != null
                        && (playlist.items == null || playlist.items.size() == 0
                        || playlistToCopy.shuffleOrder.size() == playlist.items.size())) {
                        playlist.shuffleOrder = new ArrayList<>(playlistToCopy.shuffleOrder);
                        didShuffle = true;
                    }
                }

                if (!didShuffle) {
                    // A service list whose size differs from the copied order gets its own
                    // shuffle.
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setTotalTime(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * statusText is stored even when the view is missing, so it can be saved and applied again
     * later.
     */
    private void setTrackTitle(final String trackTitle) {

        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument; backing out
     * goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener,
                                   final DialogInterface.OnCancelListener onCancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener);
        // Cancel button shares the click listener.
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        // The dialog is built and shown directly rather than managed through showDialog, so it is
        // not restored after recreation.
        builder.setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Expanding the refresh action view shows the progress. Without the item yet, the request is
     * stored for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared whether or not a menu item exists.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * The one Toast is created lazily and its text replaced, so rapid toggling shows only the
     * latest message.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Metadata callbacks may arrive off the UI thread, so the dialog work is posted to the
     * handler. The task and item are cleared at once so that cancel paths no longer act on them.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats shoutcastStats) {
        trackInfoTask = null;
        trackInfoItem = null;

        // handler is final and set at construction, so the post always happens.
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastText = "";
                    final String lineFeed = System.getProperty("line.separator");

                    // The shared empty instance is recognised by identity and shows no statistics.
                    if (shoutcastStats != null && shoutcastStats != ListenerStats.empty()) {
                        if (shoutcastStats.getStreamTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineFeed + lineFeed + shoutcastStats.getStreamTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A non-zero status reads as online. The lines that follow list the
                        // current and unique listeners, the peak, the maximum and the bitrate,
                        // separated by the platform line separator.
                        shoutcastText = getString(shoutcastStats.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineFeed;
                        shoutcastText += getString(R.string.metadata_current_listeners, shoutcastStats.currentListeners,
                            shoutcastStats.uniqueListeners) + lineFeed;
                        shoutcastText += getString(R.string.metadata_peak_listeners, shoutcastStats.peakListeners)
                            + lineFeed;
                        shoutcastText += getString(R.string.metadata_max_listeners, shoutcastStats.maxListeners)
                            + lineFeed;
                        shoutcastText += getString(R.string.metadata_bitrate, shoutcastStats.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = shoutcastText;

                    // Clear other track info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    void updateTrackInfoViews() {
        // New info is shown from the top of the dialog.
        trackInfoScrollY = 0;
    }

    /**
     * Forgets both the task and the pending item without touching the dialogs.
     */
    void resetTrackInfoState() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * The first tick is posted after one interval. The running flag keeps a second call from
     * posting a duplicate.
     */
    private void startBlink() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up. Otherwise it removes pending ticks
     * and leaves the label visible.
     */
    void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar again on every call. While the service holds this list and has a
     * track, it sets the bar's maximum to the duration, fills in the position and times, refreshes
     * the title if none is shown, and starts the one-second updater while playing. Otherwise it
     * disables and resets everything and stops the blinking.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is only replaced when none is cached, none was set, or it shows
                    // the "no track" placeholder, so an error message shown there stays.
                    if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int seekPosition = audioService.getPosition();
                    final String currentTime;

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentTime = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }

                    setCurrentTime(currentTime);
                    final int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // The updater keeps reposting itself only while playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. A user drag seeks the service only while
                // it holds this list, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(final SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());

                return;
            }

            // Reached when the service is absent or holds another list.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Pause is shown only when the service is playing and holds this list; in every other case
     * Play is shown.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Each mode sets its own drawable, with the inactive colour for OFF and the active colour for
     * the two repeating modes.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatImageView = findViewById(R.id.indicator_repeat);

        if (repeatImageView != null) {
            final int color;

            switch (repeatMode) {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps the drawable that is already set and only changes the tint to the active
     * colour.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            final int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Runs off the UI thread. For each track with a cache record, it keeps the available and
     * downloaded states in line with the files on disk, re-requests queued downloads when
     * connected, and marks stale playing or streaming records as stopped. It then writes the
     * service's state onto the current track. A true result makes onPostExecute redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Assigned by cacheConnection before execute() and read on the background thread.
         */
        Audio572904 activity;

        @Override
        protected Boolean doInBackground(final Void... params) {
            boolean needUpdate = false;

            // Without a list or a bound cache service, nothing is checked and false is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean mediaAvailable = false;
                final String state = Environment.getExternalStorageState();

                // Read-only media still counts, since existing files can be verified.
                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY
                    .equals(state)) {
                    mediaAvailable = true;
                }

                final boolean connected = ConnectivityChecker.isConnected();

                if (activity.audioService != null) {
                    // Decides whether statuses are compared with the service's current item or
                    // with the empty placeholder.
                    final boolean isPlaying = activity.playlist.isSame(activity.audioService.getPlaylist());
                    final AudioItem currentItem;

                    if (isPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, a placeholder takes the place of
                        // the current item, so isCurrent depends only on that placeholder's URI.
                        currentItem = AudioItem.empty();
                    }

                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
                        final AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            // URIs are normalised and compared without case, so small differences
                            // in spelling still match the playing track.
                            final boolean isCurrent = currentItem != null
                                && audioItem.uri != null
                                && currentItem.uri != null
                                && AudioItem.normalizeUri(audioItem.uri)
                                .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));

                            // Tracks with no cache record are skipped, except for the state
                            // mirroring below.
                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Bring the cached state in line with the files on disk.
                                if (cacheItem.available) {
                                    if (!(mediaAvailable && activity.cacheFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (mediaAvailable && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }

                                    needUpdate = true;
                                }

                                final CacheItem.Status status = cacheItem.status;

                                // Only queued, cacheable, non-live items are re-requested, and
                                // only while a connection is reported.
                                if (connected && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLive()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                    && (!isPlaying || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    needUpdate = true;
                                }
                            }

                            // Mirror the service state on the current track.
                            if (isPlaying && isCurrent) {
                                // A current track that is neither playing nor paused is skipped,
                                // so its record keeps whatever status it had.
                                final CacheItem.Status playingStatus;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playingStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        playingStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    playingStatus = CacheItem.Status.PAUSED;
                                }

                                activity.audioCacheService.setStatus(uri, playingStatus);
                                needUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the file checks run and no playback status is
                    // touched.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
                        final AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            final String uri = audioItem.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Records whose state already matches the disk are skipped with
                                // continue and do not count as changed.
                                if (cacheItem.available) {
                                    if (mediaAvailable && activity.cacheFileExists(cacheItem.filePath)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }

                                    if (mediaAvailable && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }

                                needUpdate = true;
                            }
                        }
                    }
                }
            }

            return needUpdate;
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * The rows are redrawn only when some record changed and the list view still exists.
         */
        @Override
        protected void onPostExecute(final Boolean result) {
            final boolean needUpdate = result;

            if (!isCancelled() && needUpdate && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(final Context context, final Intent intent) {

        }
    }

    /**
     * Ignores every broadcast unless the service holds this list. STATE_CHANGED updates the
     * controls for the new state and then redraws the rows; POSITION_CHANGED moves the bar;
     * NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // The check runs before the action is read, so broadcasts about another screen's list
            // leave this one untouched.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.melvalin.songs.lasthits.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.melvalin.songs.lasthits.extra.STATE");
                intent.getIntExtra("com.melvalin.songs.lasthits.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an exact PlayerState name; valueOf throws for an
                // unknown name or a missing extra.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                switch (state) {
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();

                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // Clear the track title if there's a status being displayed.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // Paused keeps the position shown and makes the time blink until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();

                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row's play indicator stays
                // current.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melvalin.songs.lasthits.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.melvalin.songs.lasthits.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.melvalin.songs.lasthits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text falls back to "no track". While stopped, a status shown in place
                // of the title, such as an error, is cleared instead of replaced.
                String trackTitle = intent.getStringExtra("com.melvalin.songs.lasthits.extra.NOW_PLAYING_TEXT");

                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (
                // While stopped, a shown status other than "no track" is cleared.
                audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }

                setTrackTitle(trackTitle);
            } else if ("com.melvalin.songs.lasthits.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.melvalin.songs.lasthits.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.melvalin.songs.lasthits.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED install the manager's list, keep the modes stored in preferences, link
     * it to the service and redraw. LOADED also saves the list, and EXPANDED hides the refresh
     * progress. NOT_LOADED triggers an expansion, and ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.melvalin.songs.lasthits.Audio572904.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old list before it is replaced. A service with no list
                // counts as playing this one.
                final boolean isPlayingThisList = audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSame(playlist));
                final Playlist.RepeatMode existingRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode existingShuffleMode = getShuffleMode();
                final Playlist tempPlaylist = Audio572904_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    // Modes from preferences override any modes saved in the loaded file.
                    playlist.repeatMode = existingRepeatMode;
                    playlist.shuffleMode = existingShuffleMode;
                    // Called after playlist was assigned, so linkServicePlaylist compares the
                    // service's list with the new one.
                    linkServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The freshly loaded list is written back through the manager straight away.
                    savePlaylist();

                    if (isPlayingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlayingThisPlaylist() && audioService
                        .getState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.melvalin.songs.lasthits.Audio572904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved list, the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.melvalin.songs.lasthits.Audio572904.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean isPlayingThisList = audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSame(playlist));
                final Playlist.RepeatMode existingRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode existingShuffleMode = getShuffleMode();
                final Playlist tempPlaylist = Audio572904_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = existingRepeatMode;
                    playlist.shuffleMode = existingShuffleMode;
                    linkServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlayingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The progress is hidden even when the manager returned no list.
                hideRefreshAction();
            } else if ("com.melvalin.songs.lasthits.Audio572904.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.melvalin.songs.lasthits.Audio572904.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.melvalin.songs.lasthits.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The STATUS extra must be an exact PlaylistStatus name; only ERROR_EXPANDING
                    // changes the screen.
                    final PlaylistStatus resultStatus = PlaylistStatus.valueOf(status);

                    switch (resultStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();

                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone-set and error broadcasts in onStart; neither branch changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.melvalin.songs.lasthits.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.melvalin.songs.lasthits.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }


}
