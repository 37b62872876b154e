/*
 * Saves a registered AudioCacheMap to the file named in the request and reports the result with a
 * local broadcast: SAVED, CANCELLED or ERROR. The broadcast carries the request's extras so a
 * receiver can match it to its request. IntentService runs onHandleIntent on one worker thread,
 * and onStartCommand and onDestroy run on the main thread. They coordinate through currentTask,
 * which is used to cancel a save in progress, and through isForeground, which records whether the
 * service must still leave the foreground. On Android O and later, every started intent first puts
 * the service in the foreground with a quiet notification.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because the worker thread writes it and the main thread reads it to cancel.
	 */
	private volatile Cancellable currentTask;
	
	private static String channelId = "audio_cache";
	/**
	 * AudioCacheUpdater uses the same channel id and notification id, so both services post to and
	 * replace one notification.
	 */
	private static int notificationId = R.id.audio_cache_save_notification;
	private boolean isForeground;
	
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O, so older versions post notifications
		// without one.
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
		// Cancels a save that is still running so it can stop early.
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
		//Save the file
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// Returns null when no map is registered under this filename, and that case sends an error
		// broadcast.
		AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
		if(map != null && filename != null && filename.length() > 0) {
			// The field lets onStartCommand and onDestroy cancel the task. The local variable
			// keeps the reference for the isCancelled check even if onDestroy clears the field.
			Cancellable task = currentTask = new CancellableTask();
			try {
				// A cancelled save returns normally instead of throwing, so the task's flag is
				// what separates CANCELLED from SAVED.
				map.save(this, filename, task);
				
				//If the task was cancelled, send the CANCELLED broadcast. Otherwise, send the SAVED broadcast!
				if(task.isCancelled()) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_CANCELLED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					if(intent != null) {broadcast.putExtras(intent.getExtras());}
					broadcastManager.sendBroadcast(broadcast);
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					if(intent != null) {broadcast.putExtras(intent.getExtras());}
					broadcastManager.sendBroadcast(broadcast);
				}
			} catch(IOException ex) {
				ex.printStackTrace();
				
				//Send an error broadcast!
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_ERROR);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if(intent != null) {broadcast.putExtras(intent.getExtras());}
				broadcastManager.sendBroadcast(broadcast);
			}
		} else {
			//Send an error broadcast!
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_ERROR);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			if(intent != null && intent.getExtras() != null) {broadcast.putExtras(intent.getExtras());}
			broadcastManager.sendBroadcast(broadcast);
		}
		
		// Leaves the foreground once this request is finished. The flag is only set on Android O
		// and later.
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
			// The cancel runs here on the main thread because the worker thread may be busy inside
			// map.save.
			if(action != null && action.equals(CANCEL_ACTION)) {
				//Cancelling
				if(currentTask != null) {currentTask.cancel();}
				stopForeground(true);
				isForeground = false;
				stopSelf();
			}
		}
		// The superclass queues the intent for onHandleIntent, and a CANCEL intent is queued too.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Broadcast actions that receivers filter on. Each result broadcast also carries the default
	 * category.
	 */
	static final String BROADCAST_ERROR = "com.pelberia.Trumpsong.AudioCacheSaver.broadcast.ERROR";
	static final String ACTION_SAVED = "com.pelberia.Trumpsong.AudioCacheSaver.broadcast.SAVED";
	static final String ACTION_CANCELLED = "com.pelberia.Trumpsong.AudioCacheSaver.broadcast.CANCELLED";
	
	static final String EXTRA_FILENAME = "com.pelberia.Trumpsong.extra.FILENAME";
	
	static final String CANCEL_ACTION = "com.pelberia.Trumpsong.AudioCacheSaver.action.CANCEL";
}
