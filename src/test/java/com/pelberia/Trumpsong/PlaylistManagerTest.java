/*
 * Robolectric tests of the playlist manager IntentService: expanding resource arrays into a
 * playlist and saving it, loading saved files, the failure and cancellation paths, and
 * PlaylistLoader and PlaylistExpander used directly. Each test records the manager's five
 * broadcast actions into one list. It hands an intent to a freshly built manager through TestHost
 * and idles so the broadcasts arrive. It then checks the actions in order, the status from
 * readStatus and the playlist set through setCurrentPlaylist, which the manager, AudioService and
 * the tests share.
 */
package com.pelberia.Trumpsong;

import static com.pelberia.Trumpsong.Audioplayer_1610197580_56431df175_PlaylistManager.*;
import static com.pelberia.Trumpsong.TestHost.actions;
import static com.pelberia.Trumpsong.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pelberia.Trumpsong.Playlist.PlaylistExpander;
import com.pelberia.Trumpsong.Playlist.PlaylistLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Collects the five recorded broadcast actions in delivery order; tests clear it between
     * phases.
     */
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        broadcasts = TestHost.record(action_broadcast_playlist_loaded, action_broadcast_playlist_expanded,
                action_broadcast_playlist_saved, action_broadcast_playlist_not_loaded, action_broadcast_error);
    }

    /** Hands intent to a new manager as the host does, and delivers its broadcasts. */
    private Audioplayer_1610197580_56431df175_PlaylistManager handle(Intent intent) throws Exception {
        Audioplayer_1610197580_56431df175_PlaylistManager manager =
                Robolectric.buildIntentService(Audioplayer_1610197580_56431df175_PlaylistManager.class, intent).create().get();
        TestHost.handle(manager, intent);
        // Idling delivers the queued broadcasts, so the list is complete before the caller asserts
        // on it.
        TestHost.idle();
        return manager;
    }

    /** Sends CANCEL to the manager's onStartCommand before it handles intent. */
    private void cancelThenHandle(Intent intent) throws Exception {
        Audioplayer_1610197580_56431df175_PlaylistManager manager =
                Robolectric.buildIntentService(Audioplayer_1610197580_56431df175_PlaylistManager.class, intent).create().get();
        // CANCEL goes to onStartCommand before the work intent is handled, so the manager already
        // holds the cancel when the work starts.
        manager.onStartCommand(new Intent(action_cancel), 0, 1);
        TestHost.handle(manager, intent);
        TestHost.idle();
    }

    private static Intent expandIntent(String filename) {
        // Points the expand at the player's four resource arrays and asks for a save to filename
        // afterwards, so one successful expand gives an EXPANDED then a SAVED broadcast.
        return new Intent(action_expand)
                .putExtra(extra_files_res_id, R.array.audioplayer_files)
                .putExtra(extra_titles_res_id, R.array.audioplayer_titles)
                .putExtra(extra_descriptions_res_id, R.array.audioplayer_descriptions)
                .putExtra(extra_track_types_res_id, R.array.audioplayer_track_types)
                .putExtra(extra_filename, filename)
                .putExtra(extra_save_after_expanding, true);
    }

    private static Playlist seed() {
        // Builds an empty playlist with a fixed id, title and author and makes it current; tests
        // check that these values survive expand and load.
        PlaylistExpander expander = new PlaylistExpander("list-1", "audio");
        expander.title = "My list";
        expander.author = "Me";
        Playlist seed = expander.build();
        setCurrentPlaylist(seed);
        return seed;
    }

    private PlaylistStatus status() {
        return readStatus(app());
    }

    @Test
    public void expandAddsTheArraysTracksSavesAndLoadsBack() throws Exception {
        Playlist seed = seed();
        // AudioService is given the seed first, so the test can check that it later holds the
        // expanded playlist instead.
        AudioService.onPlaylistLoaded(seed);
        handle(expandIntent("list.json"));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions(broadcasts));
        Playlist expanded = getCurrentPlaylist();
        assertEquals("list-1", expanded.id);
        assertEquals("My list", expanded.title);
        assertEquals("Me", expanded.author);
        String[] titles = app().getResources().getStringArray(R.array.audioplayer_titles);
        String[] files = app().getResources().getStringArray(R.array.audioplayer_files);
        // The expanded playlist keeps the seed's id, title and author and has one track per file
        // in the array, with titles and paths taken from matching indexes.
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(titles[1], expanded.tracks.get(1).title);
        assertEquals(files[1], expanded.tracks.get(1).path);
        assertSame(expanded, AudioService.playlist);
        assertEquals(PlaylistStatus.SAVED, status());

        // Clearing the current playlist makes the load rebuild it from list.json; AudioService
        // gets the same loaded object, and the status turns FRESH.
        setCurrentPlaylist(null);
        broadcasts.clear();
        handle(createLoadIntent(app(), "list.json"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), actions(broadcasts));
        assertEquals("list-1", broadcasts.get(0).getStringExtra(extra_playlist_id));
        Playlist loaded = getCurrentPlaylist();
        assertSame(loaded, AudioService.playlist);
        assertEquals(files[2], loaded.tracks.get(2).path);
        assertEquals(titles[2], loaded.tracks.get(2).title);
        assertEquals("My list", loaded.title);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
        seed();
        handle(new Intent(action_save).putExtra(extra_filename, "old.json"));
        // Sleeping 5 ms makes the saved file older than the 1 ms max age used next, so that load
        // reports STALE.
        Thread.sleep(5);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.MILLISECONDS);
        broadcasts.clear();
        // Three loads: an old file, a missing file and no filename at all, which yield STALE,
        // NOT_FOUND and ERROR_LOADING.
        handle(new Intent(action_load).putExtra(extra_filename, "old.json").putExtra(extra_max_age_millisecs, 1L));
        handle(new Intent(action_load).putExtra(extra_filename, "none.json"));
        handle(new Intent(action_load));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"), actions(broadcasts));
        assertEquals("STALE", broadcasts.get(0).getStringExtra(extra_status));
        assertEquals("NOT_FOUND", broadcasts.get(1).getStringExtra(extra_status));
        assertEquals("ERROR_LOADING", broadcasts.get(2).getStringExtra(extra_status));
    }

    @Test
    public void unreadableFileIsNotLoaded() throws Exception {
        // Writes text that is not a playlist; the load broadcasts PLAYLIST_NOT_LOADED, sets no
        // playlist, and isLoadingOrExpanding still reports true.
        try (OutputStream out = app().openFileOutput("bad.json", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        handle(createLoadIntent(app(), "bad.json"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), actions(broadcasts));
        assertNull(getCurrentPlaylist());
        assertTrue(isLoadingOrExpanding(app()));
    }

    @Test
    public void cancelStopsALoad() throws Exception {
        seed();
        handle(new Intent(action_save).putExtra(extra_filename, "list.json"));
        setCurrentPlaylist(null);
        broadcasts.clear();

        // A load cancelled before it starts broadcasts only ERROR, records CANCELLED_LOADING and
        // leaves no current playlist.
        cancelThenHandle(createLoadIntent(app(), "list.json"));

        assertEquals(Arrays.asList("ERROR"), actions(broadcasts));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void cancelStopsAnExpandWithOneError() throws Exception {
        seed();
        // Cancelling an expand that would also save gives a single ERROR broadcast, with status
        // CANCELLED_EXPANDING.
        cancelThenHandle(expandIntent("list.json"));

        assertEquals(Arrays.asList("ERROR"), actions(broadcasts));
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(extra_status));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void saveAndExpandNeedACurrentPlaylist() throws Exception {
        // Without a current playlist, save and expand each fail with their own error status, each
        // broadcasts one ERROR, and no file is written.
        handle(new Intent(action_save).putExtra(extra_filename, "list.json"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertFalse(isSavingOrExpanding(app()));
        handle(expandIntent("list.json"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals(Arrays.asList("ERROR", "ERROR"), actions(broadcasts));
        assertFalse(app().getFileStreamPath("list.json").exists());
    }

    @Test
    public void loaderAndExpanderStopOnceCancelled() throws Exception {
        seed();
        handle(new Intent(action_save).putExtra(extra_filename, "list.json"));
        PlaylistLoader loader = new PlaylistLoader();
        // With the state set to CANCELLED before load, the loader still reports itself cancelled
        // afterwards.
        loader.state = PlaylistLoader.LoadState.CANCELLED;
        loader.load(app(), "list.json");
        assertTrue(loader.isCancelled());

        PlaylistExpander expander = new PlaylistExpander("id", "audio");
        // Two paths but one title; once the expander is cancelled, build returns null.
        expander.addTracks(new String[]{"a.mp3", "b.mp3"}, new String[]{"A"}, null, null);
        expander.cancel();
        assertNull(expander.build());
        // Without a cancel, the missing second title becomes the empty string and the second path
        // is kept.
        Playlist shortArrays = new PlaylistExpander("id", "audio")
                .addTracks(new String[]{"a.mp3", "b.mp3"}, new String[]{"A"}, null, null).build();
        assertEquals("", shortArrays.tracks.get(1).title);
        assertEquals("b.mp3", shortArrays.tracks.get(1).path);
    }
}
