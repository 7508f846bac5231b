/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a volatile
 * field and in shared preferences, so the static getStatus, isLoading, isExpanding and isSaving
 * helpers can be queried from any context without binding to the service. The playlist last loaded
 * or expanded sits in a static field that expand and save requests read, so one of them only has
 * something to work on after a successful LOAD or a setCurrentPlaylist call. Cancellation arrives
 * through onStartCommand on the main thread and reaches the worker through volatile flags and the
 * loader and expander state.
 */
package com.melvalin.songs.lasthits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.melvalin.songs.lasthits.Playlist.PlaylistExpander;
import com.melvalin.songs.lasthits.Playlist.PlaylistBuilder.ExpandState;
import com.melvalin.songs.lasthits.Playlist.PlaylistLoader;
import com.melvalin.songs.lasthits.Playlist.PlaylistLoader.LoadState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio572904_PlaylistManager extends IntentService {
	// Constants to identify actions requested through intents.
	private final static String PLAYLIST_MANAGER = getActionPrefix() + "PlaylistManager.";
	private final static String ACTION_LOAD = PLAYLIST_MANAGER + "action.LOAD";
	private final static String ACTION_SAVE = PLAYLIST_MANAGER + "action.SAVE";
	private final static String ACTION_EXPAND = PLAYLIST_MANAGER + "action.EXPAND";
	private final static String ACTION_CANCEL = PLAYLIST_MANAGER + "action.CANCEL";
	
	// Extras used to specify what information is required by the client application.
	private final static String EXTRA_PREFIX = "com.melvalin.songs.lasthits.PlaylistManager.extra.";
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * A positive value rejects files older than it; 0 or a negative value turns the age check in
	 * loadPlaylist off.
	 */
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is not empty.
	 */
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Carries PlaylistStatus.name() in error and not-loaded broadcasts.
	 */
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	// Constants related to shared preferences
	private final static String SHARED_PREF_NAME = getActionPrefix() + "PlaylistManager";
	private final static String SHARED_PREF_STATUS = "STATUS";
	
	private final static String BROADCAST_PREFIX = Audio572904_PlaylistManager.getActionPrefix() + "PlaylistManager.broadcast";
	private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";

	private final static String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
	
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the value persisted by setStatus; broadcastError and the not-loaded broadcast read
	 * it, so setStatus must run before they do.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	
	// Used only to store the current playlist in memory.
	private static Playlist currentPlaylist;
	
	public Audio572904_PlaylistManager() {
		super("Audio572904_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with a max age of 0, which turns off the staleness check, so any
	 * readable file is accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio572904_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, fileName);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
	}
	
	/**
	 * Reads the file through a fresh PlaylistLoader kept in the field so a concurrent cancel can
	 * reach it. Returns null when loading is cancelled or fails or the file is stale; a cancelled
	 * load sets no status here, leaving onHandleIntent to record CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is sampled before the read, so the age is measured from when the
				// request started.
				long currentTime = System.currentTimeMillis();
				playlistLoader.read(this, filename);			
				if (playlistLoader.isCancelled() || playlistLoader.state == LoadState.FAILED) {
					// Nothing is returned when loading was cancelled or failed; a failure is recorded.
					if (playlistLoader.state == LoadState.FAILED) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Check file age.
					long fileAge = currentTime - playlistLoader.timestamp;
					// A timestamp in the future, giving a negative age, also counts as stale.
					// Example: maxAge 86400000 and a file written 90000000 ms earlier yield STALE
					// and a null result.
					if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = new Playlist(playlistLoader, this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent stores the playlist
						// in currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Writes the playlist through a PlaylistLoader to app-private storage and broadcasts
	 * PLAYLIST_SAVED; a null playlist, a null or empty name, or any IOException ends in
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		} else {
			setStatus(PlaylistStatus.SAVING);
		}
		
		playlistLoader = new PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				// The loader's state moves from RUNNING to DONE or FAILED; onDestroy leaves it
				// alone while the status is SAVING.
				playlistLoader.state = LoadState.RUNNING;
				DataOutputStream out = null;
				try {
					// MODE_PRIVATE overwrites any existing file.
					out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
					playlistLoader.write(out);
					playlistLoader.state = LoadState.DONE;
				} catch (IOException e) {
					playlistLoader.state = LoadState.FAILED;
					// Rethrown after marking FAILED so the outer handler reports the error; the
					// finally block still closes the stream.
					throw e;
				} finally {
					if (out != null) {
						// Nested try/finally so close runs even when flush throws.
						try {
							out.flush();
						} finally {
							out.close();
						}
					}
				}
				
				// Reached only when write, flush and close all succeeded.
				setStatus(PlaylistStatus.SAVED);
		        Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		        broadcaster.sendBroadcast(broadcastIntent);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}
	
	/**
	 * Sends BROADCAST_ERROR with the current status name plus whichever of fileName and playlistId
	 * are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);		
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right afterwards from another
	 * component sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences =  this.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString(SHARED_PREF_STATUS, newStatus.name());
				sharedPreferencesEditor.commit();
			}
		}
	}
	
	/**
	 * Reads the persisted status; returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =  context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREF_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Shared prefix for the action, broadcast and preference-file names above.
	 */
	public static String getActionPrefix() {
		return "com.melvalin.songs.lasthits.Audio572904.";
	}

	@Override
    public void onCreate() {
	    super.onCreate();
	    // Created here because IntentService calls onCreate before any onHandleIntent, and every
	    // broadcast path uses it.
	    broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Load the playlist.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the age limit is 86400000 ms (24 hours); createLoadIntent always
			// supplies 0, which disables it.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			Playlist playlist = null;
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMilliSecs);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Checked after loading so that a CANCEL sent during the read overrides any result;
			// the cancelled flag is never cleared within an instance, so later LOAD requests on it
			// also end here.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
				// A new playlist was successfully loaded.
				// Broadcast a message describing it.
		        Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        // Stored before broadcasting so receivers calling getCurrentPlaylist see the new
		        // playlist.
		        currentPlaylist = playlist;
		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        broadcaster.sendBroadcast(broadcastIntent);
			} else {
		        Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        broadcaster.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) { 
			// Expand the playlist.
			setStatus(PlaylistStatus.EXPANDING);
			// Local copy of the static field, so the work below uses one playlist even if the
			// field is replaced meanwhile.
			Playlist currentPlaylist = Audio572904_PlaylistManager.currentPlaylist;
			Playlist expandedPlaylist = null;
			String playlistId = "";
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			boolean shouldSaveAfterExpanding = false;
			String filename = "";
			
			if (currentPlaylist != null) {
				playlistId = currentPlaylist.id;
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving; a null one passes this check, and
				// savePlaylist then rejects it with ERROR_SAVING.
				shouldSaveAfterExpanding = !"".equals(filename) ? 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
				
				// Check whether the playlist was cancelled before anything else has been done.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						playlistExpander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						if (playlistExpander != null) {
							// Each extra is a string-array resource id; the four arrays go to the
							// expander together with the current playlist's source, folder,
							// category and format.
							String[] fileNames = resources.getStringArray(filesResId);
							String[] audioItemTitles = resources.getStringArray(titlesResId);
							String[] audioItemDescriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.source = currentPlaylist.source;
							playlistExpander.folder = currentPlaylist.folder;
							playlistExpander.category = currentPlaylist.category;
							playlistExpander.format = currentPlaylist.format;
							expandedPlaylist = playlistExpander.expand(
										fileNames, audioItemTitles, audioItemDescriptions, trackTypes).build();
						}
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// A cancel through onStartCommand can arrive during expand; any result is then
			// discarded.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The listener receives the playlist from before expansion, since the static field
				// is swapped only a few lines later.
				AudioService.onPlaylistExpanded(currentPlaylist);
		        Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        Audio572904_PlaylistManager.currentPlaylist = expandedPlaylist;
		        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		        broadcaster.sendBroadcast(broadcastIntent);
				// Saving follows the EXPANDED broadcast, so the status then moves on to SAVING and
				// to SAVED or ERROR_SAVING.
				if (shouldSaveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Save the playlist.
			setStatus(PlaylistStatus.SAVING);
			Playlist currentPlaylist = Audio572904_PlaylistManager.currentPlaylist;
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, fileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	    // Runs on the main thread as each intent arrives, before IntentService queues it, so a
	    // CANCEL reaches the loader and expander while an earlier request is still being handled;
	    // the intent is still passed to super and queued, where onHandleIntent ignores it.
	    if (intent != null) {
	    	String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action)) {
	    		cancelled = true;
	    		if (playlistLoader != null) {
	    			playlistLoader.state = LoadState.CANCELLED;
	    		}
	    		if (playlistExpander != null) {
	    			playlistExpander.cancel();
	    		}
	    		this.stopSelf();
	    	}
	    }
	    return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
    public void onDestroy() {
		// A save in progress is not marked cancelled when the service is destroyed; a pending or
		// running load is.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
		        if (playlistLoader.state == LoadState.PENDING || playlistLoader.state == LoadState.RUNNING) {
			        playlistLoader.state = LoadState.CANCELLED;
		        }
			}
		}
		if (playlistExpander != null) {
	        if (playlistExpander.state == ExpandState.PENDING || playlistExpander.state == ExpandState.RUNNING) {
	        	playlistExpander.cancel();
	        }
		}
	    super.onDestroy();
    }
	
	/**
	 * Static, so the same playlist is seen by every service instance and by any caller in the
	 * package.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
