/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file through PlaylistLoader,
 * drops it when older than the given maximum age, and publishes it as the static current playlist.
 * An expand builds a new playlist from the current one plus four string-array resources through
 * PlaylistExpander, and can save it afterwards. A save writes the current playlist back through
 * PlaylistLoader. Every status change is also written to private SharedPreferences, so other
 * components can check progress through the static read helpers without binding to the service. A
 * cancel request is acted on in onStartCommand on the main thread, so it can flag the running
 * loader or expander while the worker thread is busy.
 */
package com.pelberia.Trumpsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.pelberia.Trumpsong.Playlist.PlaylistExpander;
import com.pelberia.Trumpsong.Playlist.PlaylistExpander.ExpandState;
import com.pelberia.Trumpsong.Playlist.PlaylistLoader;
import com.pelberia.Trumpsong.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1610197580_56431df175_PlaylistManager extends IntentService {
	/**
	 * Request actions handled by onHandleIntent; action_cancel is instead acted on in
	 * onStartCommand, before the intent reaches the worker queue.
	 */
	public static final String action_load = "com.pelberia.Trumpsong.Audioplayer_1610197580_56431df175.PlaylistManager.action.LOAD";
    public static final String action_expand = "com.pelberia.Trumpsong.Audioplayer_1610197580_56431df175.PlaylistManager.action.EXPAND";
    public static final String action_save = "com.pelberia.Trumpsong.Audioplayer_1610197580_56431df175.PlaylistManager.action.SAVE";
    public static final String action_cancel = "com.pelberia.Trumpsong.Audioplayer_1610197580_56431df175.PlaylistManager.action.CANCEL";
    
    /**
     * Name of the SharedPreferences file that holds the persisted status; readStatus and
     * storeStatus must both use it for the static checks to see what the service wrote.
     */
    public static final String PlaylistManager_preference_key = "com.pelberia.Trumpsong.Audioplayer_1610197580_56431df175.PlaylistManager";
    private static final String status_key = "STATUS";

	/**
	 * Result actions sent only through LocalBroadcastManager, so only receivers registered in this
	 * app's process get them.
	 */
	public static final String action_broadcast_playlist_loaded = "com.pelberia.Trumpsong.Audioplayer_1610197580_56431df175.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String action_broadcast_playlist_expanded = "com.pelberia.Trumpsong.Audioplayer_1610197580_56431df175.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String action_broadcast_playlist_saved = "com.pelberia.Trumpsong.Audioplayer_1610197580_56431df175.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String action_broadcast_playlist_not_loaded = "com.pelberia.Trumpsong.Audioplayer_1610197580_56431df175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String action_broadcast_error = "com.pelberia.Trumpsong.Audioplayer_1610197580_56431df175.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and result broadcasts; extra_filename and
     * extra_playlist_id are used in both directions, and these keys use a different prefix from
     * the action strings.
     */
    public static final String extra_status = "com.pelberia.Trumpsong.PlaylistManager.extra.STATUS";
    public static final String extra_filename = "com.pelberia.Trumpsong.PlaylistManager.extra.FILENAME";
    public static final String extra_max_age_millisecs = "com.pelberia.Trumpsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String extra_playlist_id = "com.pelberia.Trumpsong.PlaylistManager.extra.PLAYLIST_ID";
    public static final String extra_files_res_id = "com.pelberia.Trumpsong.PlaylistManager.extra.FILES_RES_ID";
    public static final String extra_titles_res_id = "com.pelberia.Trumpsong.PlaylistManager.extra.TITLES_RES_ID";
    public static final String extra_descriptions_res_id = "com.pelberia.Trumpsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String extra_track_types_res_id = "com.pelberia.Trumpsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String extra_save_after_expanding = "com.pelberia.Trumpsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so the loaded playlist outlives each service instance, which IntentService stops once
     * its queue is empty; later expand and save requests work on it.
     */
    private static Playlist currentPlaylist = null;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent writes the same fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Only ever set to true, by a cancel request, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1610197580_56431df175_PlaylistManager() {
		// The name labels the worker thread that IntentService creates.
		super("Audioplayer_1610197580_56431df175_PlaylistManager");
	}

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
     * however old it is; without this extra onHandleIntent would use a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(action_load, null, context, Audioplayer_1610197580_56431df175_PlaylistManager.class);
        intent.putExtra(extra_filename, filename);
        intent.putExtra(extra_max_age_millisecs, 0L);
        return intent;
    }

    /**
     * Returns the playlist, or null on cancel, FAILED state, stale, missing or unreadable file;
     * cancel and FAILED set no status here, leaving LOADING in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Kept in the field rather than a local so a cancel in onStartCommand or onDestroy can
		// reach the loader while load runs.
		loader = new PlaylistLoader();
		
		if (loader == null) {
			return null;
		}

		Playlist pl = null;
		
		try {
			// The time is taken before the read, so the read's own duration is not counted in the
			// file's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);

			if (loader.isCancelled() || loader.state == LoadState.FAILED) {
				return null;
			}

			// Example: with maxAgeMillis 86,400,000 (one day) and a file stamped two days ago, age
			// is 172,800,000, over the limit, so the result is STALE; a negative age from a future
			// timestamp is also stale.
			long age = (now - loader.timestamp);
			if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
			    setStatus(PlaylistStatus.STALE);
                return null;
            }

			pl = new Playlist(loader, this);
            setStatus(PlaylistStatus.FRESH);
		} catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
		}

        return pl;
	}

    /**
     * Writes pl to filename and broadcasts PLAYLIST_SAVED or ERROR; a null playlist or a null or
     * empty name fails at once without creating a loader.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The loader built from the playlist does the writing; while status is SAVING, onDestroy
        // does not cancel this loader, so the save can finish.
        loader = new PlaylistLoader(pl);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory status for this instance's broadcasts and persists it for readStatus,
     * which other components call.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        storeStatus(status_key, s);
    }

	/**
	 * Returns UNKNOWN when nothing has been stored yet, for example before the service has ever
	 * run.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = c.getSharedPreferences(PlaylistManager_preference_key, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(status_key)) {
				value = PlaylistStatus.valueOf(prefs.getString(status_key, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return value;
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PlaylistManager_preference_key, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the calling thread, so a readStatus made right
				// after this sees the new value.
				editor.commit();
			}
		}
	}

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(action_broadcast_playlist_saved);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(extra_filename, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries the current status name so a receiver can tell which step failed; a null filename or
     * id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(action_broadcast_error);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(extra_status, status.name());
        if (filename != null) {
            broadcast.putExtra(extra_filename, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(extra_playlist_id, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so they work from any component, even
     * when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper c) {
        return (readStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Matches the start of every action and broadcast string above, but not the extra keys.
     */
    public static String getActionPrefix() {
        return "com.pelberia.Trumpsong.Audioplayer_1610197580_56431df175.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set up before any onHandleIntent call, which every broadcast helper relies on.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a running load is cancelled; if status is SAVING, the loader in this field is the
        // one doing the save and is left alone.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.state == LoadState.STARTED || loader.state == LoadState.RUNNING)) {
            loader.state = LoadState.CANCELLED;
        }

        if (expander != null && (expander.state == ExpandState.STARTED || expander.state == ExpandState.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action_load.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(extra_filename);
                // Defaults to one day when the extra is missing; createLoadIntent passes 0 to
                // accept any age.
                long maxAgeMillis = intent.getLongExtra(extra_max_age_millisecs, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loadedPl = loadPlaylist(filename, maxAgeMillis);

                // Checked after loadPlaylist returns, because a cancel that arrives during the
                // load only flags state and does not interrupt the read.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (loadedPl != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(action_broadcast_playlist_loaded);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before AudioService is notified, so getCurrentPlaylist already returns
                    // the new playlist during onPlaylistLoaded.
                    currentPlaylist = loadedPl;
                    AudioService.onPlaylistLoaded(loadedPl);
                    broadcast.putExtra(extra_filename, filename);
                    broadcast.putExtra(extra_playlist_id, currentPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                else {
                    // Covers stale, missing, unreadable and failed files; the status extra lets
                    // receivers tell these cases apart.
                    Intent broadcast = new Intent();
                    broadcast.setAction(action_broadcast_playlist_not_loaded);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(extra_status, status.name());
                    broadcast.putExtra(extra_filename, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
			}

			else if (action_expand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist, so a load or setCurrentPlaylist
                // must have provided one earlier in this process.
                Playlist plToExpand = currentPlaylist;
                if (plToExpand != null) {
					Playlist expandedPl = null;

                    Resources r = null;

					// Ids of the string-array resources that list the tracks to add; the four
					// arrays are passed together to addTracks.
					int filesResId = intent.getIntExtra(extra_files_res_id, 0);
					int titlesResId = intent.getIntExtra(extra_titles_res_id, 0);
					int descriptionsResId = intent.getIntExtra(extra_descriptions_res_id, 0);
					int trackTypesResId = intent.getIntExtra(extra_track_types_res_id, 0);
					String filename = intent.getStringExtra(extra_filename);
					// Saving needs both the flag and a filename; an empty name turns saving off,
					// while a null name passes this test and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(extra_save_after_expanding, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plToExpand.id);
                        return;
                    }
                    else if (plToExpand != null && (r = getResources()) != null) {
						// The expander starts from the current playlist's id and type and copies
						// its title, description, author and image, so the built playlist carries
						// over that metadata.
						expander = new PlaylistExpander(plToExpand.id, plToExpand.type);
						if (expander != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
                            expander.title = plToExpand.title;
							expander.description = plToExpand.description;
                            expander.author = plToExpand.author;
							expander.imageUri = plToExpand.imageUri;
							expandedPl = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}						
					}

                    // A cancel from onStartCommand that arrives while addTracks or build is
                    // running shows up here.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plToExpand.id);
                        return;
                    }

					if (expandedPl != null) {
						setStatus(PlaylistStatus.EXPANDED);
                        // Called with the expanded playlist, before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPl);
						Intent broadcast = new Intent();
						broadcast.setAction(action_broadcast_playlist_expanded);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPl;
						broadcast.putExtra(extra_playlist_id, currentPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
                        // The save runs after the expanded broadcast has gone out, so receivers
                        // get PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpand) {
                            savePlaylist(expandedPl, filename);
                        }
                    }
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plToExpand.id);
					}
				} else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
				}
			}
            else if (action_save.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current in this process; savePlaylist sets SAVING
                // again and handles a null playlist or filename.
                savePlaylist(currentPlaylist, intent.getStringExtra(extra_filename));
            }
		}
	}

	/**
	 * Runs on the main thread for every start request before IntentService queues it, so a cancel
	 * can take effect mid-task; the queued cancel intent later matches no branch in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action_cancel.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
				// Stopping the service runs onDestroy, which quits the worker queue, so queued
				// requests that have not started yet are not handled.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
