/*
 * Loads a named audio cache map from storage on an IntentService worker thread, registers it with
 * AudioCacheService on success, and reports the outcome as a LOADED, CANCELLED, FILE_NOT_FOUND or
 * ERROR local broadcast carrying the request's extras. Each request gets its own cancel flag
 * stored in activeTask. A CANCEL action in onStartCommand, or onDestroy, cancels whichever flag is
 * current, and the result is checked against that flag once load returns.
 */
package com.melvalin.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Asynchronously loads an audio cache map from internal storage and registers it
 * with the AudioCacheService class.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent sets it on the worker thread.
	 */
	private volatile CancellableTask activeTask;
	private LocalBroadcastManager broadcaster;
	
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}
	
	@Override
    public void onCreate() {
	    super.onCreate();
	    broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
    public void onDestroy() {
	    if (activeTask != null) {
	    	activeTask.cancel();
	    	activeTask = null;
	    }
	    super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String cacheMapName = intent.getStringExtra("com.melvalin.songs.lasthits.extra.FILENAME");
		// A missing or empty filename is reported as ERROR without touching storage; the original
		// extras are copied only when present.
		if (cacheMapName == null || cacheMapName.length() <= 0) {
			Intent errorIntent = new Intent();
			errorIntent.setAction("com.melvalin.songs.lasthits.AudioCacheLoader.broadcast.ERROR");
			errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null && intent.getExtras() != null) {
				errorIntent.putExtras(intent.getExtras());
			}
			broadcaster.sendBroadcast(errorIntent);
			return;
		}
		
		// A new flag is created for each request; onStartCommand and onDestroy cancel whichever
		// one is current, and this request keeps its own even when onDestroy clears the field.
		final CancellableTask task = activeTask = new CancelFlag();
		try {
			AudioCacheMap cacheMap = new AudioCacheMap(null);
			cacheMap.load(this, cacheMapName, task);
			// A cancelled load is neither registered nor reported as loaded.
			if (task.isCancelled()) {
				Intent cancelledIntent = new Intent();
				cancelledIntent.setAction("com.melvalin.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED");
				cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					cancelledIntent.putExtras(intent.getExtras());
				}
				cancelledIntent.putExtra("com.melvalin.songs.lasthits.extra.FILENAME", cacheMapName);
				broadcaster.sendBroadcast(cancelledIntent);
			} else {
				// Registered before the LOADED broadcast, so receivers can already look the map
				// up.
				AudioCacheService.registerCacheMap(cacheMapName, cacheMap);
				
				Intent loadedIntent = new Intent();
				loadedIntent.setAction("com.melvalin.songs.lasthits.AudioCacheLoader.broadcast.LOADED");
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					loadedIntent.putExtras(intent.getExtras());
				}
				broadcaster.sendBroadcast(loadedIntent);
			}
		} catch (FileNotFoundException e) {
			Intent fileNotFoundIntent = new Intent();
			fileNotFoundIntent.setAction("com.melvalin.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			fileNotFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				fileNotFoundIntent.putExtras(intent.getExtras());
			}
			broadcaster.sendBroadcast(fileNotFoundIntent);
		} catch (IOException e) {
			e.printStackTrace();
			Intent errorIntent = new Intent();
			errorIntent.setAction("com.melvalin.songs.lasthits.AudioCacheLoader.broadcast.ERROR");
			errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				errorIntent.putExtras(intent.getExtras());
			}
			broadcaster.sendBroadcast(errorIntent);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	    	String action = intent.getAction();
	    	// Handled here without calling super, so the CANCEL intent is never queued for
	    	// onHandleIntent, and START_NOT_STICKY asks the system not to recreate the service for
	    	// it.
	    	if (action != null && action.equals("com.melvalin.songs.lasthits.AudioCacheLoader.action.CANCEL")) {
	    		if (activeTask != null) {
	    			activeTask.cancel();
	    		}
	    		stopSelf();
	    		return START_NOT_STICKY;
	    	}
	    }
	    return super.onStartCommand(intent, flags, startId);
	}
}
