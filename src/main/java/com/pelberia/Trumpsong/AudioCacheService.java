/*
 * Runs an Android service that keeps an in-memory map of audio files keyed by source URI, and
 * coordinates separate downloader, loader, saver and updater services through process-local
 * broadcasts. Callers start it with action intents, or bind to it and use the CacheApi methods. A
 * download request marks the item queued, puts the service in the foreground with a progress
 * notification and starts the downloader. Four inner receivers turn the helpers' result broadcasts
 * into status changes, pending-set and active-count bookkeeping, and this service's own events for
 * subscribers. When the last counted download ends, the map is saved if it changed and the
 * foreground notification is removed; a static registry maps cache file names to maps so they can
 * be swapped, merged and saved by name.
 */
package com.pelberia.Trumpsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores file caches and makes them available to other components in this app.
 */
public class AudioCacheService extends Service implements CacheApi {
    /**
     * Sent as the ACCEPT_HEADER extra of every request built in queueDownload, alongside a
     * separate list that rejects text/html responses.
     */
    private static final String DEFAULT_ACCEPT_HEADER = "audio/*";

    /**
     * Capacity given to each AudioCacheMap this service creates: the field initializer, the
     * replacement in onCreate and the fresh map in switchToFile.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /** Maintains a registry of caches by filename so they can be loaded and saved. */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /** Broadcast receiver for download-related events. */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Handles the five downloader events registered in onCreate. An event changes the map only
         * when it names a non-empty source URI and was either requested under the current cache
         * file or is for a URI the current map already tracks. The DOWNLOADED case also forwards
         * results for other cache files to the updater.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Set to 1 when the broadcast's cache file name equals currentFileName. queueDownload
            // stamps that extra with the file that was current at request time, so a download
            // requested before a file switch comes back with 0 here.
            int isCurrentFile = 0;
            String filename =
                    intent.getStringExtra("com.pelberia.Trumpsong.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(currentFileName)) {
                isCurrentFile = 1;
            }

            // A DOWNLOADING event sets the item's status to DOWNLOADING, tracks the key as pending
            // and tells subscribers the URI and destination path.
            if ("com.pelberia.Trumpsong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.pelberia.Trumpsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Downloads for the current file are handled even if the map has no entry for
                    // the URI yet; for other files, only URIs the map already contains are
                    // updated.
                    if (isCurrentFile == 1 || cache.contains(fromUri)) {
                        String toPath =
                                intent.getStringExtra(
                                        "com.pelberia.Trumpsong.extra.TO_PATH");
                        cache.setStatus(
                                fromUri,
                                CacheItem.Status.DOWNLOADING
                        );
                        // The URI is normally already in the set from queueDownload, and ArraySet
                        // keeps a single copy, so this only adds keys whose request did not go
                        // through queueDownload here.
                        addPendingDownload(fromUri);

                        // Notify subscribers that downloading started.
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            // A DOWNLOADED event updates the current map, fires autoplay, releases the download's
            // foreground slot and, for a download requested under another cache file, forwards the
            // result to the updater.
            if ("com.pelberia.Trumpsong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.pelberia.Trumpsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile == 1 || cache.contains(fromUri)) {
                        String toPath =
                                intent.getStringExtra(
                                        "com.pelberia.Trumpsong.extra.TO_PATH");
                        // Both the cached flag and the DOWNLOADED status go to the current map,
                        // whichever cache file the request was stamped with.
                        cache.setCached(
                                fromUri,
                                true
                        );
                        cache.setStatus(
                                fromUri,
                                CacheItem.Status.DOWNLOADED
                        );

                        // Autoplay fires before subscribers are told the file is downloaded; a
                        // cancelled PendingIntent is dropped and the bookkeeping below still runs.
                        if (intent.getBooleanExtra("com.pelberia.Trumpsong.extra.AUTOPLAY",
                                false))
                        {
                            final PendingIntent pendingIntent =
                                intent.getParcelableExtra
                                    ("com.pelberia.Trumpsong.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (final PendingIntent.CanceledException e) {
                                    // Intent is expired, ignore.
                                }
                            }
                        }
                        // Computed before the URI is removed from pendingDownloads below; checked
                        // afterwards it would fail, and the active count would not drop for this
                        // download.
                        final boolean isPending = isCurrentFile == 1 ||
                                isPending(fromUri);

                        // Notify subscribers that the file is downloaded.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Update foreground state.
                        if (isPending) {
                            // The count covers downloads started through
                            // showForegroundNotification. Example: two queued downloads give 2;
                            // the first completion leaves 1 and the service stays in the
                            // foreground, the second brings it to 0, which saves the map if it
                            // changed and removes the notification. The clamp at 0 keeps extra
                            // result events from driving it negative.
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                // Exit foreground mode.
                                stopForeground(true);
                            }
                        }
                    }

                    // A download requested under a different cache file is handed to the updater
                    // with the SET_DOWNLOADED action. This also runs when the current map tracks
                    // the same URI, so both the current map and that file get the result.
                    if (0 == isCurrentFile) {
                        final String toPath = intent.getStringExtra(
                                "com.pelberia.Trumpsong.extra.TO_PATH");
                        // Add download to a different file
                        if (filename != null && !filename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            final Intent updateIntent = new Intent(
                                    "com.pelberia.Trumpsong.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            if (intent != null) {
                                // Copies every extra of the downloader broadcast, including any
                                // autoplay flag and PendingIntent, before the explicit extras
                                // below set the file name again and add KEY and PATH.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra(
                                    "com.pelberia.Trumpsong.extra.AUDIO_CACHE_FILENAME",
                                    filename
                            );
                            updateIntent.putExtra(
                                    "com.pelberia.Trumpsong.extra.KEY",
                                    fromUri
                            );
                            updateIntent.putExtra(
                                    "com.pelberia.Trumpsong.extra.PATH",
                                    toPath
                            );
                            // startForegroundService lets the updater start while the app is in
                            // the background; on API 26 and later the updater must then call
                            // startForeground shortly after it starts.
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this,
                                    updateIntent
                            );
                        }
                    }
                }

                // Stops DOWNLOADED from reaching the later branches; the DOWNLOADING branch has no
                // return, but no later branch matches its action.
                return;
            }

            // Progress events only refresh the notification; the map, the pending set and the
            // count are untouched.
            if ("com.pelberia.Trumpsong.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.pelberia.Trumpsong.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 ||
                        (isCurrentFile != 1 && !cache.contains(fromUri)))
                {
                    return;
                }
                final long progress = intent.getLongExtra(
                        "com.pelberia.Trumpsong.extra.PROGRESS_BYTES", 0
                );
                final long total = intent.getLongExtra(
                        "com.pelberia.Trumpsong.extra.TOTAL_BYTES", 0
                );
                final String path = intent.getStringExtra(
                        "com.pelberia.Trumpsong.extra.TO_PATH"
                );
                // Title is the last path segment, split on '/' or, if there is none, on '\\'.
                // Example: "/data/cache/track01.mp3" gives "track01.mp3"; a path with no separator
                // is used whole, and a null path leaves the title empty.
                String notificationTitle = "";
                if (path != null) {
                    int sepIdx = path.lastIndexOf('/');
                    if (sepIdx < 0) {
                        sepIdx = path.lastIndexOf('\\');
                    }
                    notificationTitle = sepIdx >= 0 ?
                            path.substring(sepIdx + 1) :
                            path;
                }

                // Uses the shared builder, so this content text stays on it until the next call
                // changes it. The byte counts are cast to int for setProgress, and the bar is
                // determinate.
                final Notification notification = getNotificationBuilder()
                        .setContentText(notificationTitle)
                        .setProgress((int) total, (int) progress, false)
                        .build();
                // Same id as startForeground in showForegroundNotification, so this replaces the
                // foreground notification rather than posting a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }

            // A cancelled download gets CANCELLED status; the pending and count release runs only
            // for the current file or a pending URI, and no subscriber broadcast is sent.
            if ("com.pelberia.Trumpsong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.pelberia.Trumpsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile == 1 || cache.contains(fromUri))
                    {
                        cache.setStatus(
                                fromUri,
                                CacheItem.Status.CANCELLED
                        );

                        if (isCurrentFile == 1 || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                // Exit foreground mode.
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            // Error status is recorded for any matching URI, and subscribers get an ERROR
            // broadcast in both cases below.
            if ("com.pelberia.Trumpsong.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.pelberia.Trumpsong.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 ||
                        (isCurrentFile != 1 && !cache.contains(fromUri)))
                {
                    return;
                }

                cache.setStatus(
                        fromUri,
                        CacheItem.Status.ERROR
                );

                final String errorMessage =
                        intent.getStringExtra("com.pelberia.Trumpsong.extra.ERROR_MESSAGE");
                // With a message, the broadcast carries the message text in the FILE extra;
                // without one, broadcastError sends an empty FILE. Neither includes the failing
                // URI.
                if (errorMessage != null && errorMessage.length() > 0) {
                    // Notify subscribers of error.
                    final Intent bcastIntent = new Intent();
                    bcastIntent.setAction("com.pelberia.Trumpsong.AudioCache.broadcast.ERROR");
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra("com.pelberia.Trumpsong.extra.FILE", errorMessage);
                    localBroadcaster.sendBroadcast(bcastIntent);
                }
                else {
                    broadcastError();
                }

                // Same release sequence as the DOWNLOADED branch: drop the key, decrement, and at
                // zero save and leave the foreground.
                if (isCurrentFile == 1 || isPending(fromUri))
                {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloadCount;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        // Exit foreground mode.
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receives updater results, such as those for downloads forwarded by the DOWNLOADED branch.
     * Each result is keyed by KEY, the source URI, and only a key still in pendingDownloads
     * changes the active download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // SAVED fires any autoplay intent, tells subscribers the item is downloaded and
            // releases the foreground slot if this service still counts it.
            if ("com.pelberia.Trumpsong.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra(
                        "com.pelberia.Trumpsong.extra.KEY"
                );
                final String path = intent.getStringExtra(
                        "com.pelberia.Trumpsong.extra.PATH"
                );

                if (key != null && key.length() > 0) {
                    if (intent.getBooleanExtra("com.pelberia.Trumpsong.extra.AUTOPLAY",
                            false))
                    {
                        final PendingIntent pendingIntent =
                                intent.getParcelableExtra
                                        ("com.pelberia.Trumpsong.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (final PendingIntent.CanceledException e) {
                                // Intent is expired, ignore.
                            }
                        }
                    }

                    // A download requested under another file whose URI the current map does not
                    // track is still pending here, because the DOWNLOADED branch skipped its
                    // release; this is where its count drops.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // Update foreground state.
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            // Exit foreground mode.
                            stopForeground(true);
                        }
                    }
                    else {
                        // Subscribers still get DOWNLOADED; for a URI the current map also tracks,
                        // this follows the one already sent by the downloader branch.
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }

            // Cancellation and error from the updater only release a pending key and its
            // foreground slot; unlike SAVED, nothing is broadcast to subscribers.
            if ("com.pelberia.Trumpsong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra(
                        "com.pelberia.Trumpsong.extra.KEY"
                );

                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Update foreground state.
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            // Exit foreground mode.
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.pelberia.Trumpsong.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra(
                        "com.pelberia.Trumpsong.extra.KEY"
                );

                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Update foreground state.
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            // Exit foreground mode.
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /** Broadcast receiver for events related to saving info to a file. */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Saver results are matched by file name against savingFileName, so results for any other
         * file, including an earlier save replaced by a later startSaver call, are ignored. Each
         * accepted outcome clears savingFileName, which lets startSaver accept that name again,
         * and then starts any load queued behind the save.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelberia.Trumpsong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.pelberia.Trumpsong.extra.FILENAME"
                );
                if (filename == null || !filename.equals(savingFileName)) {
                    return;
                }

                // Record when the save started, so changes made while it ran still count as unsaved.
                lastSaveTime = saveStartTime;

                // Notify subscribers that the save completed.
                final Intent bcastIntent = new Intent();
                bcastIntent.setAction("com.pelberia.Trumpsong.AudioCache.broadcast.SAVED");
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcastIntent.putExtra("com.pelberia.Trumpsong.extra.FILENAME", filename);
                localBroadcaster.sendBroadcast(bcastIntent);

                // With the name cleared, startSaver accepts a new save of this file.
                savingFileName = "";

                // startLoad clears queuedLoadFileName itself when the names match, and the
                // assignment after it leaves the field empty in every case, so the queued load
                // runs once.
                if (queuedLoadFileName != null && queuedLoadFileName.length() > 0)
                {
                    startLoad(queuedLoadFileName);
                    queuedLoadFileName = "";
                }
                return;
            }

            // lastSaveTime is not updated on cancel, so the changes still count as unsaved and the
            // next saveIfChanged sends them again.
            if ("com.pelberia.Trumpsong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.pelberia.Trumpsong.extra.FILENAME"
                );
                if (filename == null || !filename.equals(savingFileName)) {
                    return;
                }

                // Notify subscribers that the save was cancelled.
                broadcastCancelled(filename);
                savingFileName = "";

                if (queuedLoadFileName != null && queuedLoadFileName.length() > 0)
                {
                    startLoad(queuedLoadFileName);
                    queuedLoadFileName = "";
                }
                return;
            }

            // Same as cancel: lastSaveTime stays, and subscribers get the generic ERROR with an
            // empty FILE extra.
            if ("com.pelberia.Trumpsong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.pelberia.Trumpsong.extra.FILENAME"
                );
                if (filename == null || !filename.equals(savingFileName)) {
                    return;
                }

                // Notify subscribers that an error occurred.
                broadcastError();
                savingFileName = "";

                if (queuedLoadFileName != null && queuedLoadFileName.length() > 0)
                {
                    startLoad(queuedLoadFileName);
                    queuedLoadFileName = "";
                }
            }
        }
    }

    /** Broadcast receiver for load-related events. */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Receives loader results. A normal load is accepted for the current file, or only clears
         * loadingFileName for another file; a load flagged MERGE_AND_DELETE folds another file's
         * map into the current one and removes that file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelberia.Trumpsong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.pelberia.Trumpsong.extra.FILENAME"
                );
                if (filename == null || filename.length() <= 0) {
                    return;
                }

                // If this is a background load, merge the cached data and delete the file.
                final boolean isBackgroundLoad = intent.getBooleanExtra(
                        "com.pelberia.Trumpsong.extra.MERGE_AND_DELETE",
                        false
                );

                if (isBackgroundLoad) {
                    boolean markDeleted = false;

                    // Get the file cache for the file that was loaded.
                    if (!filename.equals(currentFileName)) {
                        // Proceeds only when a map is registered under the loaded file's name;
                        // with none, the event changes nothing and no LOADED is sent.
                        final AudioCacheMap fileCache = getRegisteredCache(filename);
                        if (fileCache != null) {
                            markDeleted = true;
                            fileCache.deleteCallback = deleteListener;
                            fileCache.statusListener = cacheStatusListener;
                            // The current map's items are merged into the loaded map, which then
                            // becomes current; the merge is skipped when both are the same object
                            // or there is no current map.
                            if (fileCache != cache && cache != null) {
                                fileCache.mergeFrom(cache);
                            }
                            cache = fileCache;
                            // Registers the merged map under the current file name, so a later
                            // switchToFile or save by that name finds it; the imported file's own
                            // entry is removed below.
                            registerCache(currentFileName, cache);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; the file there is deleted and the delete result is
                            // ignored.
                            final File file = getFileStreamPath(filename);
                            final String savedPath = file.getAbsolutePath();

                            if (file.exists()) {
                                // Delete cache file asynchronously.
                                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public final void onResult(boolean result) {
                                    }
                                }).execute(savedPath);
                            }

                            // Records in preferences that the imported file is gone, then drops
                            // its registry entry, leaving the merged map reachable only under
                            // currentFileName.
                            markNotFound(AudioCacheService.this, filename);
                            if (cacheRegistry != null) {
                                cacheRegistry.remove(filename);
                            }
                        }
                    }
                    // Bumping lastChangeTime makes hasUnsavedChanges true, so the next
                    // saveIfChanged writes the merged data to the current file; LOADED carries the
                    // imported file's name.
                    if (markDeleted) {
                        // Record that the cache has changed.
                        lastChangeTime = System.currentTimeMillis();
                        // Notify subscribers that a load completed.
                        broadcastLoaded(filename);
                    }
                } else if (filename.equals(currentFileName)) {
                    // Switch to the loaded map, merging the current items into it.
                    switchToFile(filename, true);

                    // This file is now loaded, so a queued request for it is dropped.
                    if (filename.equals(queuedLoadFileName)) {
                        queuedLoadFileName = "";
                    }

                    // Record that the cache has changed.
                    lastChangeTime = System.currentTimeMillis();

                    // Notify subscribers that a load completed.
                    broadcastLoaded(filename);

                    // loadingFileName is cleared only after switchToFile, so if no map was
                    // registered for this file, the startLoad inside switchToFile still sees this
                    // name as loading and does not request it again.
                    loadingFileName = "";
                } else if (filename.equals(loadingFileName)) {
                    // A load of another file registered its map; it no longer blocks a new load.
                    loadingFileName = "";
                }
                return;
            }

            // Honoured only for the load this instance last started.
            if ("com.pelberia.Trumpsong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.pelberia.Trumpsong.extra.FILENAME"
                );
                if (filename == null || !filename.equals(loadingFileName)) {
                    return;
                }

                // Notify subscribers that the load was cancelled.
                broadcastCancelled(filename);

                loadingFileName = "";
                return;
            }

            // For a background import, a missing file is only recorded in preferences, with no
            // broadcast and loadingFileName unchanged; for the current load it ends that load with
            // a generic ERROR.
            if ("com.pelberia.Trumpsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.pelberia.Trumpsong.extra.FILENAME"
                );
                // If this is a background load, mark the file as not found for future invocations.
                final boolean isBackgroundLoad = intent.getBooleanExtra(
                        "com.pelberia.Trumpsong.extra.MERGE_AND_DELETE",
                        false
                );

                if (isBackgroundLoad) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename == null || !filename.equals(loadingFileName)) {
                    return;
                }

                broadcastError();
                loadingFileName = "";
                return;
            }

            // Errors from a background import are dropped without any record or broadcast; only
            // the current load's error reaches subscribers.
            if ("com.pelberia.Trumpsong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.pelberia.Trumpsong.extra.FILENAME"
                );
                final boolean isBackgroundLoad = intent.getBooleanExtra(
                        "com.pelberia.Trumpsong.extra.MERGE_AND_DELETE",
                        false
                );
                if (isBackgroundLoad) {
                    return;
                }
                if (filename == null || !filename.equals(loadingFileName)) {
                    return;
                }

                broadcastError();
                loadingFileName = "";
            }
        }
    }

    /**
     * Stores true under "notfound_" plus the file name in the private "AudioCacheService"
     * preferences, so "extra.cache" becomes "notfound_extra.cache". apply() updates the in-memory
     * preferences at once and writes to disk later. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        // Get a shared preferences editor.
        final SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService",
                Context.MODE_PRIVATE
        );

        final SharedPreferences.Editor editor;
        if (prefs == null || (editor = prefs.edit()) == null)
        {
            return;
        }

        final String key = "notfound_" + filename;
        editor.putBoolean(
                key,
                true
        );
        editor.apply();
    }

    /**
     * Name of the cache file whose map is in cache; empty until switchToFile sets it. While empty,
     * saveIfChanged does nothing and onStartCommand has no name to fall back on. queueDownload
     * stamps it on each request.
     */
    String currentFileName = "";
    /** Keep track of what file is currently loading, if any. */
    private String loadingFileName;
    /** Keep track of what file is currently saving, if any. */
    private String savingFileName;
    /** If a save is pending the end of the save, store the name of the file to be loaded here. */
    private String queuedLoadFileName = "";

    /** Listens for delete results. */
    private AudioCacheMap.DeleteCallback deleteListener =
        new AudioCacheMap.DeleteCallback() {
            /**
             * Notification of the deletion status for a specified file.
             * @param key Key for the file to delete.
             * @param path Path to be deleted.
             * @param result true if the deletion succeeded; otherwise, false.
             */
            @Override
            public final void onDelete(String key, String path, boolean result)
            {
                // Installed as the map's DeleteCallback: success goes out as DELETED with key and
                // path, failure as ERROR with a formatted message. It is declared above cache
                // because Java runs field initializers in order; declared below, cache would be
                // built with a null callback.
                if (result) {
                    broadcastDeleted(key, path);
                    return;
                }

                // Notify subscribers that an error occurred.
                broadcastErrorMessage(
                        key,
                        getString(R.string.unable_to_delete_file, path)
                );
            }
        };

    /** Stores information about the cached files. */
    AudioCacheMap cache = new AudioCacheMap(
            defaultCacheSize(),
            deleteListener
    );

    /** Callback class for saving status updates to items in the cache. */
    private CacheApi.StatusListener statusListener;

    /** Callback class for saving status updates to items in the cache. */
    private CacheApi.StatusListener cacheStatusListener =
        new CacheApi.StatusListener() {
            /**
             * Called when an item's status changes for a specified file in the cache.
             * @param filename Name of the file to be updated.
             * @param status New status for the file.
             */
            @Override
            public final void setStatus(String filename, CacheItem.Status status) {
                // Any status change counts as a cache change, so it makes hasUnsavedChanges true.
                // This listener is declared after cache, so onCreate, not the initializer,
                // attaches it to the map.
                lastChangeTime = System.currentTimeMillis();
                // Notify local subscribers of status change.
                final Intent bcastIntent = new Intent();
                bcastIntent.setAction("com.pelberia.Trumpsong.AudioCache.broadcast.STATUS_CHANGE");
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status travels as its name string, and FILE holds the key passed to this
                // callback.
                bcastIntent.putExtra("com.pelberia.Trumpsong.extra.STATUS", status.name());
                bcastIntent.putExtra("com.pelberia.Trumpsong.extra.FILE", filename);
                localBroadcaster.sendBroadcast(bcastIntent);
                // The second listener is called only after the local broadcast and only when set.
                if (statusListener != null) {
                    statusListener.setStatus(filename, status);
                }
            }
        };

    /** Receives broadcasts from file downloads. */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * These receiver fields are null until onCreate registers them, and onDestroy unregisters only
     * the ones that are set and nulls them.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Obtained in onCreate; every broadcast method and every receiver registration depends on it.
     */
    LocalBroadcastManager localBroadcaster;
    /**
     * Times from System.currentTimeMillis, compared by hasUnsavedChanges.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Set when a save request is sent and copied to lastSaveTime when that save reports SAVED.
     */
    private long saveStartTime;

    /** Keys of pending downloads. */
    private Set<String> pendingDownloads;
    /**
     * Built once by getNotificationBuilder and reused for the foreground notification and for
     * progress updates.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Downloads that entered the foreground through showForegroundNotification and have not yet
     * been released by a result; the service leaves the foreground when it reaches 0.
     */
    private int activeDownloadCount;

    /**
     * Called once per started download in queueDownload; each call raises the count and posts the
     * notification again under the shared id through startForeground.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Entries are keyed by cache file name; null or empty names are ignored. ConcurrentHashMap
     * rejects null values, so a null map means remove the entry instead. Being static, the
     * registry outlives a service instance, so a registered map stays reachable after onDestroy
     * clears the cache field.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        // Use a thread-safe map to store the caches.
        if (cacheRegistry == null)
        {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cacheRegistry == null) {
            return;
        }

        if (cache != null) {
            cacheRegistry.put(filename, cache);
        }
        else {
            final AudioCacheMap cacheObj = cacheRegistry.get(filename);
            if (cacheObj != null) {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, before anything is registered, or when nothing is registered
     * under the name; switchToFile treats null as a file whose map must be created and loaded.
     */
    public static AudioCacheMap getRegisteredCache(String filename)
    {
        if (filename == null || filename.length() <= 0 ||
                cacheRegistry == null)
        {
            return null;
        }
        return cacheRegistry.get(filename);
    }

    /** Save the cache to disk if any changes have been made since the last save operation. */
    private void saveIfChanged()
    {
        // Saves under currentFileName only; with no current file, or a save of that file already
        // running, startSaver does nothing and the changes stay unsaved.
        if (!hasUnsavedChanges()) {
            return;
        }

        startSaver(currentFileName, cache);
    }

    /**
     * Sent instead of starting a download when queueDownload finds the file already cached and
     * present on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        final Intent bcastIntent = new Intent();
        bcastIntent.setAction("com.pelberia.Trumpsong.AudioCache.broadcast.ALREADY_IN_CACHE");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.pelberia.Trumpsong.extra.FROM_URI", fromUri);
        bcastIntent.putExtra("com.pelberia.Trumpsong.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(bcastIntent);
    }

    /**
     * Example: a change at 1000 ms, a save started at 1200, another change at 1300 during the
     * save; on SAVED, lastSaveTime becomes 1200, and 1300 > 1200 keeps the map marked unsaved.
     * Equal times count as saved.
     */
    private boolean hasUnsavedChanges() {
        // True if the cache changed after the last save.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Bound callers get a LocalBinder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Sets up, in order, the broadcaster every later step uses, the notification channel, a usable
     * map with the status listener attached, and the four result receivers.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set the local broadcaster instance.
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        // Get the notification manager.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; the id "audio_cache" must match the channel id passed
        // to NotificationCompat.Builder in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel.
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );

            // Low importance, no badge, lights or vibration, and hidden on the lock screen keep
            // the download notification quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Setup this instance as the listener so it can pass save status through local
        // broadcasts.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(
                    defaultCacheSize(),
                    deleteListener
            );
        }
        // Attached here because cacheStatusListener is declared after cache and is still null when
        // the field initializer builds the map.
        cache.statusListener = cacheStatusListener;

        // Receive broadcasts from file downloads.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.pelberia.Trumpsong.FileDownloader.broadcast.DOWNLOADED"
            );
            intentFilter.addAction("com.pelberia.Trumpsong.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.pelberia.Trumpsong.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.pelberia.Trumpsong.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.pelberia.Trumpsong.FileDownloader.broadcast.ERROR");
            // With CATEGORY_DEFAULT listed, broadcasts match whether they carry no category or
            // that one; any other category would be filtered out.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Receive broadcasts from save operations.
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.pelberia.Trumpsong.AudioCacheSaver.broadcast.SAVED"
            );
            intentFilter.addAction("com.pelberia.Trumpsong.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.pelberia.Trumpsong.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, intentFilter);
                // Empty, not null, means no save is running; startSaver and the saver receiver
                // compare names against it.
                savingFileName = "";
            }
        }

        // Receive broadcasts from load operations.
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.pelberia.Trumpsong.AudioCacheLoader.broadcast.LOADED"
            );
            intentFilter.addAction("com.pelberia.Trumpsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.pelberia.Trumpsong.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.pelberia.Trumpsong.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        // Receive broadcasts from background update operations.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.pelberia.Trumpsong.AudioCacheUpdater.broadcast.SAVED"
            );
            intentFilter.addAction("com.pelberia.Trumpsong.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.pelberia.Trumpsong.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Unregisters first, so no helper result changes state during shutdown, then saves pending
     * changes and detaches the listeners from the map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null)
        {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName before saveIfChanged lets startSaver send a final save even
            // if one for the same file is running; its result is not received, since the saver
            // receiver is already unregistered.
            savingFileName = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save any changes before shutting down.
        saveIfChanged();

        // The listeners are detached because the map may remain in the static registry after this
        // instance is gone.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }

        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the start intent's action, which must be non-null here. Every path returns
     * START_NOT_STICKY, so if the process is killed the system does not restart the service to
     * redeliver the command.
     */
    @Override
    public int onStartCommand(
            Intent intent,
            int flags,
            int startId)
    {
        String action = intent.getAction();
        // START only brings the service up, which through onCreate registers its receivers; there
        // is nothing more to do.
        if (action.equals("com.pelberia.Trumpsong.AudioCache.action.START"))
        {
        }

        else if (action.equals("com.pelberia.Trumpsong.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra(
                    "com.pelberia.Trumpsong.extra.FILENAME"
            );
            // With no name in the intent and no current file, filename stays null or empty and
            // startSaver ignores the request.
            if (filename == null || filename.length() == 0) {
                // Use the current file name if no other was specified.
                if (currentFileName != null && currentFileName.length() > 0)
                {
                    filename = currentFileName;
                }
            }
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always requests a save;
            // with it set, the save is sent only while hasUnsavedChanges holds.
            if (!intent.getBooleanExtra("com.pelberia.Trumpsong.extra.ONLY_IF_CHANGED", false) ||
                    hasUnsavedChanges())
            {
                // Save the cache to disk.
                startSave(filename);
            }
        }

        else if (action.equals("com.pelberia.Trumpsong.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra(
                    "com.pelberia.Trumpsong.extra.FILENAME"
            );
            // startLoad likewise ignores a null or empty name, as well as a file already loading.
            if (filename == null || filename.length() == 0) {
                // If no filename is specified load from the current file.
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // Load the cache from disk.
            startLoad(filename);
            return START_NOT_STICKY;
        }

        else if (action.equals("com.pelberia.Trumpsong.AudioCache.action.SET_ITEM")) {
            // SET_ITEM is accepted and does nothing.
            return START_NOT_STICKY;
        }
        else if (action.equals("com.pelberia.Trumpsong.AudioCache.action.DOWNLOAD")) {
            String fromURI = intent.getStringExtra(
                    "com.pelberia.Trumpsong.extra.FROM_URI"
            );
            boolean overwrite = intent.getBooleanExtra(
                    "com.pelberia.Trumpsong.extra.OVERWRITE", false
            );
            boolean autoplay = intent.getBooleanExtra(
                    "com.pelberia.Trumpsong.extra.AUTOPLAY", false
            );
            final PendingIntent pendingIntent =
                    intent.getParcelableExtra
                            ("com.pelberia.Trumpsong.extra.AUTOPLAY_INTENT");

            // The boolean result of queueDownload is not passed back; callers learn the outcome
            // from the broadcasts.
            queueDownload(fromURI, overwrite, autoplay, pendingIntent);
        }

        else if (action.equals("com.pelberia.Trumpsong.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra(
                    "com.pelberia.Trumpsong.extra.FROM_URI"
            );
            // The deletion result likewise reaches callers only as a DELETED or ERROR broadcast.
            deleteFile(fromURI);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the framework call onRebind, not onBind, when a client binds again
     * after all clients have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Makes filename the current cache file. If a map is registered for it, that map becomes
     * current with this service's listeners installed, and with mergeBuffers the previous map's
     * items are merged into it first. Otherwise a new empty map is registered and made current at
     * once, and a load is requested to fill it; the previous map's items are not carried over
     * then.
     */
    final void switchToFile(String filename, boolean mergeBuffers) {
        final AudioCacheMap existingCache = getRegisteredCache(filename);
        if (existingCache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = cacheStatusListener;
            registerCache(filename, cache);
            startLoad(filename);
        }
        else {
            existingCache.deleteCallback = deleteListener;
            existingCache.statusListener = cacheStatusListener;
            if (mergeBuffers && cache != null && existingCache != cache) {
                existingCache.mergeFrom(cache);
            }
            cache = existingCache;
        }
        currentFileName = filename;
    }

    /**
     * Requests the loader for filename unless it is empty or already loading. Only one name is
     * tracked, so starting a second file's load makes it the one whose CANCELLED, FILE_NOT_FOUND
     * and ERROR results are honoured.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0 &&
            !filename.equals(loadingFileName))
        {
            // Request the audio cache loader service to load the file.
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(
                    "com.pelberia.Trumpsong.extra.FILENAME",
                    filename
            );

            loadingFileName = filename;
            startService(intent);
            if (filename.equals(queuedLoadFileName)) {
                queuedLoadFileName = "";
            }
        }
    }

    /**
     * Saves the current map under filename, which may differ from currentFileName.
     */
    final void startSave(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Skips empty names, a null map and a file whose save is already running. The map is
     * registered under filename before the saver starts, so it is in the registry under that name
     * when the saver runs; saveStartTime marks what this save covers.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 &&
            cache != null &&
            !filename.equals(savingFileName))
        {
            // Request the audio cache saver service for the current file to perform a save.
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra(
                    "com.pelberia.Trumpsong.extra.FILENAME",
                    filename
            );

            savingFileName = filename;
            saveStartTime = System.currentTimeMillis();
            // Launched as a foreground service, so on API 26 and later the saver must call
            // startForeground shortly after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * DOWNLOADING, DOWNLOADED and DELETED broadcasts share one shape: the source URI in FROM_URI
     * and the local path in TO_PATH.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        final Intent bcastIntent = new Intent();
        bcastIntent.setAction("com.pelberia.Trumpsong.AudioCache.broadcast.DOWNLOADING");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.pelberia.Trumpsong.extra.FROM_URI", fromUri);
        bcastIntent.putExtra("com.pelberia.Trumpsong.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(bcastIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent bcastIntent = new Intent();
        bcastIntent.setAction("com.pelberia.Trumpsong.AudioCache.broadcast.DOWNLOADED");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.pelberia.Trumpsong.extra.FROM_URI", fromUri);
        bcastIntent.putExtra("com.pelberia.Trumpsong.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(bcastIntent);
    }

    /**
     * For deletions, FROM_URI carries the cache key, which is the source URI queueDownload stored.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        final Intent bcastIntent = new Intent();
        bcastIntent.setAction("com.pelberia.Trumpsong.AudioCache.broadcast.DELETED");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.pelberia.Trumpsong.extra.FROM_URI", fromUri);
        bcastIntent.putExtra("com.pelberia.Trumpsong.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(bcastIntent);
    }

    /**
     * Carries only the file name; after a background import this is the imported file's name, not
     * currentFileName.
     */
    final void broadcastLoaded(String filename) {
        final Intent bcastIntent = new Intent();
        bcastIntent.setAction("com.pelberia.Trumpsong.AudioCache.broadcast.LOADED");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.pelberia.Trumpsong.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(bcastIntent);
    }

    /**
     * Shared by cancelled loads and cancelled saves, so subscribers cannot tell them apart from
     * this broadcast alone.
     */
    final void broadcastCancelled(String filename) {
        final Intent bcastIntent = new Intent();
        bcastIntent.setAction("com.pelberia.Trumpsong.AudioCache.broadcast.CANCELLED");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.pelberia.Trumpsong.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(bcastIntent);
    }

    /**
     * Generic error with an empty FILE extra, used for load, save and some download failures.
     */
    final void broadcastError() {
        // Notify subscribers that an error occurred.
        final Intent bcastIntent = new Intent();
        bcastIntent.setAction("com.pelberia.Trumpsong.AudioCache.broadcast.ERROR");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.pelberia.Trumpsong.extra.FILE", "");
        localBroadcaster.sendBroadcast(bcastIntent);
    }

    /**
     * Same action as broadcastError, but with the key in FILE and a readable message in
     * ERROR_MESSAGE; the downloader ERROR branch instead puts its message in FILE.
     */
    final void broadcastErrorMessage(String key, String msg) {
        // Notify subscribers that an error occurred.
        final Intent bcastIntent = new Intent();
        bcastIntent.setAction("com.pelberia.Trumpsong.AudioCache.broadcast.ERROR");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.pelberia.Trumpsong.extra.ERROR_MESSAGE", msg);
        bcastIntent.putExtra("com.pelberia.Trumpsong.extra.FILE", key);
        localBroadcaster.sendBroadcast(bcastIntent);
    }

    /**
     * False while the set is null, which is how an empty set is kept; a null key is never pending.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Created once; ongoing keeps it from being swiped away and setOnlyAlertOnce keeps progress
     * updates from alerting again. Callers set content text on this shared builder before each
     * build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache"
            )
                    .setContentTitle(getString(
                            R.string.status_downloading)
                    )
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Creates the set on first use; each removal site sets it back to null once it empties.
     */
    private void addPendingDownload(String key) {
        // Add the URI to the download queue to track it.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Plain download with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean download(String url) {
        return queueDownload(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already cached on disk, or a download was
     * started, and false for no map, an empty URL or no connectivity. Only the started case enters
     * the foreground and counts toward activeDownloadCount.
     */
    public final boolean queueDownload(
            String url,
            boolean overwrite,
            boolean autoplay,
            PendingIntent pendingIntent)
    {
        // Do not allow enqueuing a file more than once.
        if (isPending(url)) {
            return true;
        }
        if (cache == null || url == null || url.length() <= 0) {
            return false;
        }
        // Without overwrite, an item the map marks cached is reused only if its file still exists;
        // a recorded path whose file is gone falls through to a new download.
        if (!overwrite && cache.isCached(url)) {
            final String path = cache.getPath(url);
            if (new File(path).exists()) {
                // The file is already in the cache, broadcast a file cached event.
                cache.setStatus(url, CacheItem.Status.READY);
                broadcastAlreadyInCache(url, path);
                return true;
            }
        }

        // Checked before entering the foreground, so an offline request leaves no notification and
        // no count to release.
        if (!ConnectivityUtil.isAvailable()) {
            return false;
        }

        // Show the download notification and enter foreground mode.
        showForegroundNotification(
                getNotificationBuilder()
                        .setContentText("")
                        .build()
        );

        // Put the file into the queued state (meaning it is not ready for use yet, but is
        // on its way).
        cache.setStatus(
                url,
                CacheItem.Status.QUEUED
        );

        // Initiate the file download using the downloader service.
        new File(cache.getDirectory()).mkdirs();
        // A fresh destination is created and stored first, and TO_PATH is read back from the map,
        // so the downloader and the map use the same path.
        String dest = cache.createPath(url);
        cache.setPath(url, dest);
        final Intent intent = new Intent(
                AudioCacheService.this,
                FileDownloader.class
        );
        intent.putExtra(
                "com.pelberia.Trumpsong.extra.FROM_URI",
                url
        );
        intent.putExtra(
                "com.pelberia.Trumpsong.extra.TO_PATH",
                cache.getPath(url)
        );
        intent.putExtra(
                "com.pelberia.Trumpsong.extra.ACCEPT_HEADER",
                DEFAULT_ACCEPT_HEADER
        );
        intent.putExtra(
                "com.pelberia.Trumpsong.extra.AUTOPLAY",
                autoplay
        );
        // Lets FileDownloaderReceiver tell, when results arrive, whether the current file was
        // switched in the meantime.
        intent.putExtra(
                "com.pelberia.Trumpsong.extra.AUDIO_CACHE_FILENAME",
                currentFileName
        );
        intent.putExtra(
                "com.pelberia.Trumpsong.extra.TIMESTAMP",
                System.currentTimeMillis()
        );
        if (pendingIntent != null) {
            intent.putExtra(
                    "com.pelberia.Trumpsong.extra.AUTOPLAY_INTENT",
                    pendingIntent
            );
        }
        // OVERWRITE is always sent as false; the overwrite argument only decides above whether an
        // existing cached file is reused.
        intent.putExtra("com.pelberia.Trumpsong.extra.OVERWRITE", false);

        // Reject responses that are HTML.
        final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra(
                "com.pelberia.Trumpsong.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes
        );

        // The URL joins pendingDownloads after the request is sent; the DOWNLOADING event adds it
        // too when it belongs to the current file.
        startService(intent);
        // Add the URI to the download queue to track it.
        addPendingDownload(url);

        return true;
    }

    /**
     * These CacheApi methods forward to the current map and do nothing, or return an empty value,
     * once onDestroy has set cache to null.
     */
    public final void setStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void updateItem(String key, boolean set) {
        if (cache != null) {
            cache.setCached(key, set);
        }
    }

    /**
     * Requires a non-empty key that the map marks cached and ConnectivityUtil.isAvailable() to
     * report true; otherwise returns false. True is returned before the file is deleted, and the
     * outcome arrives later as DELETED or ERROR.
     */
    public final boolean deleteFile(String key) {
        if (cache != null && key != null && key.length() > 0 &&
            ConnectivityUtil.isAvailable() && cache.isCached(key)) {
            final String path = cache.getPath(key);
            if (path != null && path.length() > 0) {
                File cachedFile = new File(path);
                if (cachedFile.exists()) {
                    // Delete the file asynchronously.
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onResult(boolean result) {
                            // On success the item stays tracked but is marked not cached with
                            // READY status, the same state as when the file is already missing.
                            if (result)
                            {
                                // Remove the file from the cache.
                                cache.setCached(key, false);
                                cache.setStatus(key, CacheItem.Status.READY);

                                broadcastDeleted(key, path);
                            }
                            else {
                                // Notify subscribers that an error occurred.
                                broadcastErrorMessage(
                                        key,
                                        getString(R.string.unable_to_delete_file, path)
                                );
                                return;
                            }
                        }
                    }).execute(path);
                } else {
                    // File already gone from disk: the entry is reset without any broadcast.
                    cache.setCached(key, false);
                    cache.setStatus(key, CacheItem.Status.READY);
                }
            }
            // Also returned when the stored path is empty, in which case nothing changes.
            return true;
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() once the map is gone.
     */
    public final CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.get(key);
        }
        return CacheItem.empty();
    }

    /**
     * Tracked means the map has an entry for the key; isCached asks whether that entry is marked
     * as present.
     */
    public final boolean isTracked(String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    public final String getFilePath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    public final String getFileKey(String filename) {
        if (cache != null) {
            return cache.getKey(filename);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, status);
        }
    }
}
