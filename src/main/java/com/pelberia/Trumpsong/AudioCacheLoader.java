/*
 * Runs as an IntentService, so requests are handled one at a time, in arrival order, on a single
 * worker thread. Each request fills a fresh AudioCacheMap of the default size through
 * AudioCacheMap.load. load checks the shared Cancellable between items, and onDestroy cancels
 * whatever load is running. Replies go out through LocalBroadcastManager, so only receivers in
 * this process that register for these actions get them.
 */
package com.pelberia.Trumpsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map file named by EXTRA_FILENAME on the worker thread, registers the map with
 * AudioCacheService under that name, and replies with LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
 * The request's extras are copied onto every reply so a listener can match a reply to its request.
 */
public class AudioCacheLoader extends IntentService {

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onDestroy runs on the main thread while onHandleIntent writes this field on
	 * the worker thread.
	 */
	private volatile Cancellable currentTask;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here, before any request is handled, because reply depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load that is still running stops at its next check and replies CANCELLED, so its
		// half-filled map is not registered.
		if(currentTask != null) {
			currentTask.cancel();
			currentTask = null;
		}
		super.onDestroy();
	}

	private void reply(Intent intent, String action) {
		Intent broadcast = new Intent();
		broadcast.setAction(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies the request's extras, EXTRA_FILENAME included, onto the reply. A request with no
		// extras gets a reply that holds only the action and category.
		if(intent != null && intent.getExtras() != null) {broadcast.putExtras(intent.getExtras());}
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent == null ? null : intent.getStringExtra(EXTRA_FILENAME);
		// A missing or empty filename ends the request with ERROR, before any map is built or file
		// is opened.
		if(filename == null || filename.length() <= 0) {
			reply(intent, BROADCAST_ERROR);
			return;
		}
		AudioCacheMap map = new AudioCacheMap();
		// The local copy keeps the check at the next step on this task, even if onDestroy clears
		// the field in the meantime.
		Cancellable task = currentTask = new CancellableTask();
		try {
			map.load(this, filename, task);
			// load returns early on cancel and leaves the map partly filled, so the map is dropped
			// here instead of registered.
			if(task.isCancelled()) {
				reply(intent, ACTION_CANCELLED);
			} else {
				AudioCacheService.registerCache(filename, map);
				reply(intent, ACTION_LOADED);
			}
		} catch(FileNotFoundException ex) {
			// FileNotFoundException is a subclass of IOException, so this catch must come first to
			// tell a missing file apart from other read or parse errors.
			reply(intent, ACTION_FILE_NOT_FOUND);
		} catch(IOException ex) {
			ex.printStackTrace();
			reply(intent, BROADCAST_ERROR);
		}
		// Cleared so that a later onDestroy does not cancel a task that has already finished.
		currentTask = null;
	}

	static final String BROADCAST_ERROR = "com.pelberia.Trumpsong.AudioCacheLoader.broadcast.ERROR";
	static final String ACTION_LOADED = "com.pelberia.Trumpsong.AudioCacheLoader.broadcast.LOADED";
	static final String ACTION_FILE_NOT_FOUND = "com.pelberia.Trumpsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	static final String ACTION_CANCELLED = "com.pelberia.Trumpsong.AudioCacheLoader.broadcast.CANCELLED";

	static final String EXTRA_FILENAME = "com.pelberia.Trumpsong.extra.FILENAME";
}
