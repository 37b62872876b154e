/*
 * Handles SET_DOWNLOADED requests, which mark one cache key as downloaded at a path in the cache
 * map stored in a file. Each request loads the map from that file, sets the key's path, cached
 * flag and status, writes the map back, and broadcasts SAVED, CANCELLED or ERROR with the
 * request's extras. A missing file counts as an empty map, so the first request creates it.
 * Cancellation and foreground handling work as in AudioCacheSaver: the main thread cancels
 * currentTask while the worker thread runs onHandleIntent.
 */
package com.pelberia.Trumpsong;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
	
	private LocalBroadcastManager broadcastManager;
	
	private volatile Cancellable currentTask;
	
	private static String channelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;
	private boolean isForeground;
	
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}
	
	/**
	 * Sends CANCELLED and copies the request's extras so receivers can identify the request.
	 */
	private void broadcastCancelled(Intent intent) {
		//Send the CANCELLED broadcast
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if(intent != null) {broadcast.putExtras(intent.getExtras());}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Unlike the other broadcasts, this one also handles a request that has no extras.
	 */
	private void broadcastError(Intent intent) {
		//Send the ERROR broadcast
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if(intent != null && intent.getExtras() != null) {broadcast.putExtras(intent.getExtras());}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			
			notificationManager.createNotificationChannel(channel);
		}
	}
	
	@Override
	public void onDestroy() {
		if(currentTask != null) {
			currentTask.cancel();
			currentTask = null;
		}
		
		if(isForeground) {
			stopForeground(true);
			isForeground = false;
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Each "break handling" jumps past the whole block to the foreground cleanup at the end,
		// so every exit path leaves the foreground.
		handling:
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_SET_DOWNLOADED.equals(action)) {
				final String outfile = intent.getStringExtra(EXTRA_OUTFILE);
				// All three extras are required and must be non-empty. The first one that is
				// missing sends ERROR and ends the request.
				if(outfile == null || outfile.length() <= 0) {broadcastError(intent); break handling;}
				final String key = intent.getStringExtra(EXTRA_KEY);
				if(key == null || key.length() <= 0) {broadcastError(intent); break handling;}
				final String path = intent.getStringExtra(EXTRA_PATH);
				if(path == null || path.length() <= 0) {broadcastError(intent); break handling;}
				
				// Starts empty and stays empty if the file does not exist yet.
				AudioCacheMap map = new AudioCacheMap();
				
				//Read the file
				Cancellable task = currentTask = new CancellableTask();
				// FileNotFoundException has to be caught before IOException, its superclass, and
				// it is ignored. A missing file therefore continues with an empty map, while any
				// other read failure sends ERROR.
				try {
					map.load(this, outfile, task);
					// Stopping here on cancel means a partly loaded map is never saved over the
					// file.
					if(task.isCancelled()) {broadcastCancelled(intent); currentTask = null; break handling;}
					currentTask = null;
				} catch (FileNotFoundException ex) {
				} catch (IOException ex) {
					ex.printStackTrace();
					broadcastError(intent);
					currentTask = null;
					break handling;
				}
				
				// Sets the key's path, cached flag and status to downloaded, overwriting any
				// earlier values for that key.
				map.setPath(key, path);
				map.setCached(key, true);
				map.setStatus(key, CacheItem.Status.DOWNLOADED);
				
				//Save the file
				if(outfile != null && outfile.length() > 0) {
					// The save gets its own task so that a cancel during loading cannot mark the
					// save as cancelled.
					task = currentTask = new CancellableTask();
					try {
						map.save(this, outfile, task);
						
						//If the task was cancelled, send the CANCELLED broadcast. Otherwise, send the SAVED broadcast!
						if(task.isCancelled()) {broadcastCancelled(intent); break handling;}
						currentTask = null;
						
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_SAVED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						if(intent != null) {broadcast.putExtras(intent.getExtras());}
						broadcastManager.sendBroadcast(broadcast);
						// Skips the error broadcast below. Only a save that completed without
						// cancelling reaches this line.
						break handling;
					} catch(IOException ex) {
						// Control falls through to the error broadcast below.
						ex.printStackTrace();
					}
				}
				
				//An error occurred - send an error broadcast
				broadcastError(intent);
			} else if(ACTION_CANCEL.equals(action)) {
				//Cancelling is handled in onStartCommand
			}
		}
		
		// Runs after every exit from the labelled block and after an unknown or null action.
		if(isForeground) {
			stopForeground(true);
			isForeground = false;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
					.setContentTitle(getString(R.string.audio_notification_saving))
					.setContentText("")
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(R.drawable.ic_save_white_24dp)
					.setShowWhen(false)
					.build();
				
				isForeground = true;
				startForeground(notificationId, notification);
			}
			
			String action = intent.getAction();
			// The main thread cancels at once. The queued CANCEL intent later reaches
			// onHandleIntent, which does nothing for it.
			if(action != null && action.equals(ACTION_CANCEL)) {
				//Cancelling
				if(currentTask != null) {currentTask.cancel();}
				stopForeground(true);
				isForeground = false;
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	private static final String ACTION = "com.pelberia.Trumpsong.AudioCacheUpdater.action.";
	
	private static final String BROADCAST_ACTION = "com.pelberia.Trumpsong.AudioCacheUpdater.broadcast.";
	/**
	 * Result broadcasts that receivers filter on, built from the shared prefix.
	 */
	static final String BROADCAST_ERROR = BROADCAST_ACTION + "ERROR";
	
	static final String ACTION_SAVED = BROADCAST_ACTION + "SAVED";
	static final String ACTION_CANCELLED = BROADCAST_ACTION + "CANCELLED";
	
	/**
	 * Marks the given key as downloaded at the given path and saves the cache map.
	 */
	private static final String ACTION_SET_DOWNLOADED = ACTION + "SET_DOWNLOADED";
	
	/**
	 * Cancels whatever the cache manager is currently doing.
	 */
	public static final String ACTION_CANCEL = ACTION + "CANCEL";
	
	private static final String EXTRA = "com.pelberia.Trumpsong.extra.";
	
	/**
	 * The extras that SET_DOWNLOADED requires: the cache map file, the key and the downloaded
	 * path.
	 */
	private static final String EXTRA_OUTFILE = EXTRA + "AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = EXTRA + "KEY";
	private static final String EXTRA_PATH = EXTRA + "PATH";
}
