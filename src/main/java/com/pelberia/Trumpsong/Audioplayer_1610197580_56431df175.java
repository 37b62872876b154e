/*
 * Lists the tracks of the playlist manager's current playlist and lets a context menu act on each
 * track through the bound AudioCacheService. onCreate registers for the manager's loaded, expanded
 * and not-loaded broadcasts and binds the cache service. It then shows the playlist already in
 * memory, or asks the manager to load PLAYLIST_FILE. A not-loaded reply makes it expand the
 * player's resource arrays into a new playlist and save it. Track info goes through dialogs:
 * showTrackInfo opens progress dialog 3 and arms InfoTimeout; then either an InfoRequest on a
 * local file or PathOnlyInfoDisplay fills the info fields and opens dialog 2, unless the time-out
 * first closes dialog 3 and shows a toast.
 */
package com.pelberia.Trumpsong;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.pelberia.Trumpsong.Playlist.PlaylistExpander;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio player screen: it lists the current playlist's tracks, and a track's context menu
 * downloads it into the audio cache, deletes its download, or shows its info.
 */
@SuppressWarnings("deprecation")
public class Audioplayer_1610197580_56431df175 extends AppCompatActivity {
    /**
     * Id and type handed to PlaylistExpander when a new playlist has to be built.
     */
    static final String PLAYLIST_ID = "Audioplayer_1610197580_56431df175";
    static final String PLAYLIST_TYPE = "audio";
    /**
     * Private file that the manager is asked to load the playlist from, and to save an expanded
     * playlist to.
     */
    static final String PLAYLIST_FILE = "Audioplayer_1610197580_56431df175.playlist";
    /**
     * Cache map file passed to the cache service's switchToFile on each connection.
     */
    static final String CACHE_FILE = "Audioplayer_1610197580_56431df175.cache";
    /** How long track info may take before the wait gives up. */
    static final long INFO_TIMEOUT_MILLIS = 5000;

    /**
     * Reset to null at the start of each info request. InfoResponseListener.onError sets it only
     * for codes -3 and -1.
     */
    String errorMessage;
    /**
     * The info fields are filled by TrackInfoDisplay or PathOnlyInfoDisplay and turned into
     * infoText by buildInfoText. They are package-private so these static classes can write them.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /**
     * False from the start of each info request until every info field is filled.
     */
    boolean infoLoaded;

    /**
     * Starts as "" so that dialog 2 always has a non-null message.
     */
    private String infoText = "";
    private InfoRequest infoRequest;
    /**
     * The one pending time-out, kept so cancelInfoTimeout can remove it. Each new request replaces
     * it.
     */
    private Runnable infoTimeout;
    /**
     * Created on the main thread, so everything posted to it runs on the UI thread, where the
     * dialogs and fields may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Kept index for index with the adapter's titles; onContextItemSelected uses the menu's list
     * position to index it.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * Null until onServiceConnected and again after a disconnect, so every menu action checks it
     * first.
     */
    AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Any other binder is ignored, and cacheService stays null.
            if (binder instanceof LocalBinder) {
                cacheService = (AudioCacheService) ((LocalBinder<?>) binder).getService();
                cacheService.switchToFile(CACHE_FILE, true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Loaded and expanded replies both re-read the playlist from the manager, not from the
            // intent.
            String action = intent.getAction();
            if (Audioplayer_1610197580_56431df175_PlaylistManager.action_broadcast_playlist_not_loaded.equals(action)) {
                expandPlaylist();
            } else {
                showPlaylist(Audioplayer_1610197580_56431df175_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);

        ListView list = findViewById(R.id.trackList);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        // A long press on a track opens track_menu, handled in onContextItemSelected.
        registerForContextMenu(list);

        IntentFilter filter = new IntentFilter(Audioplayer_1610197580_56431df175_PlaylistManager.action_broadcast_playlist_loaded);
        filter.addAction(Audioplayer_1610197580_56431df175_PlaylistManager.action_broadcast_playlist_expanded);
        filter.addAction(Audioplayer_1610197580_56431df175_PlaylistManager.action_broadcast_playlist_not_loaded);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // Binding completes later, so download and delete do nothing until the connection arrives.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // A playlist already in memory is shown at once. Otherwise the load service's reply comes
        // back through playlistReceiver.
        Playlist playlist = Audioplayer_1610197580_56431df175_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            showPlaylist(playlist);
        } else {
            startService(Audioplayer_1610197580_56431df175_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered and the time-out removed before the activity goes away, so
        // neither showPlaylist nor InfoTimeout runs on a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        cancelInfoTimeout(this);
        super.onDestroy();
    }

    /** No saved playlist: the player's own tracks are expanded into one and saved. */
    private void expandPlaylist() {
        // The new playlist becomes the current one before the expand request is sent.
        Audioplayer_1610197580_56431df175_PlaylistManager.setCurrentPlaylist(new PlaylistExpander(PLAYLIST_ID, PLAYLIST_TYPE).build());
        Intent intent = new Intent(Audioplayer_1610197580_56431df175_PlaylistManager.action_expand, null, this, Audioplayer_1610197580_56431df175_PlaylistManager.class);
        // These four resource ids name arrays that the manager reads to build the tracks.
        intent.putExtra(Audioplayer_1610197580_56431df175_PlaylistManager.extra_files_res_id, R.array.audioplayer_files);
        intent.putExtra(Audioplayer_1610197580_56431df175_PlaylistManager.extra_titles_res_id, R.array.audioplayer_titles);
        intent.putExtra(Audioplayer_1610197580_56431df175_PlaylistManager.extra_descriptions_res_id, R.array.audioplayer_descriptions);
        intent.putExtra(Audioplayer_1610197580_56431df175_PlaylistManager.extra_track_types_res_id, R.array.audioplayer_track_types);
        intent.putExtra(Audioplayer_1610197580_56431df175_PlaylistManager.extra_filename, PLAYLIST_FILE);
        // Saving lets the next launch find PLAYLIST_FILE, so it loads instead of expanding again.
        intent.putExtra(Audioplayer_1610197580_56431df175_PlaylistManager.extra_save_after_expanding, true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        // Both lists are cleared first, so a null playlist leaves an empty list, and tracks stays
        // aligned with the adapter's rows.
        tracks.clear();
        adapter.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
            for (AudioItem item : playlist.tracks) {
                adapter.add(item.title);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.track_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        // The position is checked against tracks, which showPlaylist may have replaced since the
        // long press. A missing or out-of-range position goes to super.
        if (info == null || info.position < 0 || info.position >= tracks.size()) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem item = tracks.get(info.position);
        int id = menuItem.getItemId();
        if (id == R.id.download) {
            // Without a bound service the choice is still consumed, but nothing happens.
            if (cacheService != null) {
                cacheService.download(item.path);
            }
            return true;
        }
        if (id == R.id.delete_download) {
            if (cacheService != null) {
                cacheService.deleteFile(item.path);
            }
            return true;
        }
        if (id == R.id.track_info) {
            showTrackInfo(item);
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Waits with dialog 3 for the track's info: read from its file where the device holds it,
     * else title and path only. The wait gives up after INFO_TIMEOUT_MILLIS.
     */
    private void showTrackInfo(AudioItem item) {
        // Steps in order: reset the state, show progress dialog 3, drop any earlier time-out so
        // only one is pending, then arm a new one.
        infoLoaded = false;
        errorMessage = null;
        showDialog(3);
        cancelInfoTimeout(this);
        infoTimeout = new InfoTimeout(this);
        handler.postDelayed(infoTimeout, INFO_TIMEOUT_MILLIS);

        // A cached URL is swapped for the path the cache service gives for it. Otherwise item.path
        // is used as it stands.
        String path = item.path;
        if (cacheService != null && cacheService.isCached(path)) {
            path = cacheService.getFilePath(path);
        }
        // A URL, or a path with no file behind it, fails isFile and goes the path-only way. post
        // makes that run after this method returns, on the UI thread.
        if (path != null && new File(path).isFile()) {
            infoRequest = new InfoRequest(path, new InfoResponseListener(this, item));
            infoRequest.start();
        } else {
            handler.post(new PathOnlyInfoDisplay(this, item));
        }
    }

    static void showInfoResponse(Audioplayer_1610197580_56431df175 activity, AudioItem item, InfoResponse response) {
        new TrackInfoDisplay(activity, item).onTrackInfo(response.trackInfo);
    }

    /** Removes the pending time-out of the track info wait. */
    static void cancelInfoTimeout(Audioplayer_1610197580_56431df175 activity) {
        // The null check makes repeated calls harmless; clearing the field marks that no time-out
        // is pending.
        if (activity.infoTimeout != null) {
            activity.handler.removeCallbacks(activity.infoTimeout);
            activity.infoTimeout = null;
        }
    }

    /** Builds the info dialog's text from the info fields, leaving out the empty ones. */
    static void buildInfoText(Audioplayer_1610197580_56431df175 activity) {
        // Example: infoTitle "Song", infoPath "/a.mp3" and all other fields "" give "<title
        // label>: Song\n<path label>: /a.mp3".
        StringBuilder text = new StringBuilder();
        activity.appendInfo(text, R.string.info_title, activity.infoTitle);
        activity.appendInfo(text, R.string.info_artist, activity.infoArtist);
        activity.appendInfo(text, R.string.info_album, activity.infoAlbum);
        activity.appendInfo(text, R.string.info_genre, activity.infoGenre);
        activity.appendInfo(text, R.string.info_comment, activity.infoComment);
        activity.appendInfo(text, R.string.info_path, activity.infoPath);
        activity.infoText = text.toString();
    }

    private void appendInfo(StringBuilder text, int labelId, String value) {
        // Null or empty values are skipped, and the newline goes only between entries, so there is
        // no leading or trailing break.
        if (value != null && value.length() > 0) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(getString(labelId)).append(": ").append(value);
        }
    }

    /** Forgets the finished info request. */
    static void forgetInfoRequest(Audioplayer_1610197580_56431df175 activity) {
        // Called on both display paths once the info fields are settled.
        activity.infoRequest = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The Activity creates dialog 2 once and reuses it, so onPrepareDialog has to set the new
        // infoText on every later show.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        // An indeterminate spinner. Every path that ends the wait closes it with removeDialog(3),
        // so each request builds a new one.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(infoText);
        }
    }

    /**
     * Passes a successful response for item on to the activity through showInfoResponse.
     */
    static final class InfoResponseListener implements InfoRequest.Listener {
        /**
         * The activity and item that showInfoResponse receives.
         */
        final Audioplayer_1610197580_56431df175 activity;
        final AudioItem item;

        InfoResponseListener(Audioplayer_1610197580_56431df175 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResponse(InfoResponse response) {
            // Runs showInfoResponse, which hands the response's trackInfo to a new
            // TrackInfoDisplay for this item.
            showInfoResponse(this.activity, this.item, response);
        }

        @Override
        public final void onError(String message, int code) {
            // Only these error codes keep their message
            if (code == -3 || code == -1) {
                // Any other code leaves errorMessage unchanged, and nothing is shown.
                this.activity.errorMessage = message;
            }
        }
    }

    /**
     * Fills the info fields from a TrackInfo and opens dialog 2. showInfoResponse creates one for
     * each successful response.
     */
    static final class TrackInfoDisplay implements TrackInfoListener {
        final Audioplayer_1610197580_56431df175 activity;
        final AudioItem item;

        TrackInfoDisplay(Audioplayer_1610197580_56431df175 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Closing dialog 3 and removing the time-out keeps the failure toast from following a
            // result that did arrive.
            this.activity.removeDialog(3);
            cancelInfoTimeout(this.activity);
            // Title and path always come from item, never from info.
            this.activity.infoTitle = this.item.title;
            // A null info still opens dialog 2, with artist, album and genre set to "" rather than
            // null.
            if (info != null) {
                this.activity.infoArtist = info.artist;
                this.activity.infoAlbum = info.album;
                this.activity.infoGenre = info.genre;
            } else {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoGenre = "";
            }
            this.activity.infoComment = "";
            this.activity.infoPath = this.item.path;
            // The text is built before showDialog, so onPrepareDialog gives dialog 2 the new text.
            buildInfoText(this.activity);
            // Set after every info field is filled and before dialog 2 opens.
            this.activity.infoLoaded = true;
            forgetInfoRequest(this.activity);
            this.activity.showDialog(2);
        }
    }

    /**
     * This path opens dialog 2 with only item's title and path. All other fields are blank.
     */
    static final class PathOnlyInfoDisplay implements Runnable {
        final Audioplayer_1610197580_56431df175 activity;
        final AudioItem item;

        PathOnlyInfoDisplay(Audioplayer_1610197580_56431df175 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // The same steps to end the wait as in TrackInfoDisplay: close the spinner and remove
            // the pending time-out.
            this.activity.removeDialog(3);
            cancelInfoTimeout(this.activity);
            // Unlike TrackInfoDisplay, forgetInfoRequest runs here before the fields are filled and
            // before infoLoaded is set.
            forgetInfoRequest(this.activity);
            this.activity.infoTitle = this.item.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
            this.activity.infoComment = "";
            this.activity.infoPath = this.item.path;
            buildInfoText(this.activity);
            this.activity.infoLoaded = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Posted by showTrackInfo to run after INFO_TIMEOUT_MILLIS, and removed by cancelInfoTimeout
     * when a display path finishes first.
     */
    static final class InfoTimeout implements Runnable {
        final Audioplayer_1610197580_56431df175 activity;

        InfoTimeout(Audioplayer_1610197580_56431df175 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Closes the spinner, so a result that comes in later still runs the display path and
            // opens dialog 2.
            this.activity.removeDialog(3);
            // Dialog 2 is not opened on this path.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
