/*
 * Robolectric tests of the audio player activity, reached the way a user reaches it: launching the
 * dashboard, clicking its first tile and building the player from the intent the dashboard
 * started. Each test first clears TestHost's shared state. It then binds one real
 * AudioCacheService instance, so download, cache and delete calls from the player go to an object
 * the test can query. Helpers open the player, read its track list and fire context-menu items at
 * a list position. Another helper seeds a playlist whose first track is served by a local HTTP
 * server, and a last one waits for the info dialog to replace the progress dialog.
 */
package com.pelberia.Trumpsong;

import static com.pelberia.Trumpsong.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelberia.Trumpsong.Playlist.PlaylistExpander;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    /**
     * Built fresh in setUp and returned for every bind to AudioCacheService, so the player and the
     * test see the same cache.
     */
    private AudioCacheService cacheService;
    /**
     * Set only by openWith; tests that never call it leave it null, which tearDown checks before
     * stopping.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Clears shared host state before anything for this test is built.
        TestHost.reset();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // Robolectric has no real service binding, so this maps the cache service's component to
        // the binder of the instance built above; a bindService call from the player then connects
        // to cacheService.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioCacheService.class), cacheService.onBind(null));
    }

    @After
    public void tearDown() {
        if (server != null) {
            // A zero delay stops the server at once, so it does not outlive the test.
            server.stop(0);
        }
    }

    /** The player as the dashboard's tile starts it, with the services it starts run. */
    private ActivityController<Audioplayer_1610197580_56431df175> open(List<Intent> ran) throws Exception {
        // Follows the real launch path: the dashboard's first tile starts the player, and the
        // intent it started is used to build the player, so the player gets the same extras the
        // dashboard sends.
        Dashboard dashboard = (Dashboard) DashboardTest.launch();
        ((android.support.v7.widget.RecyclerView) dashboard.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        ActivityController<Audioplayer_1610197580_56431df175> player = Robolectric.buildActivity(
                Audioplayer_1610197580_56431df175.class, shadowOf(dashboard).getNextStartedActivity()).setup();
        // Services started during setup are run here and their intents appended to ran, so callers
        // can check, for instance, whether an expand was requested.
        ran.addAll(TestHost.runStartedServices());
        return player;
    }

    /**
     * Reads titles straight from the track list's adapter, one item per position, casting each
     * item to String.
     */
    private static List<String> titles(Audioplayer_1610197580_56431df175 player) {
        ListView list = (ListView) player.findViewById(R.id.trackList);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add((String) list.getAdapter().getItem(i));
        }
        return titles;
    }

    /**
     * Simulates a context-menu choice: the menu item reports an AdapterContextMenuInfo whose
     * position and id both equal position, so the player acts on the track at that index, and the
     * assertion requires the player to report the item as handled.
     */
    private static void select(Audioplayer_1610197580_56431df175 player, int itemId, final int position) {
        assertTrue(player.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        }));
    }

    /** A player whose playlist holds a track served on 127.0.0.1, one on the device and one not. */
    private Audioplayer_1610197580_56431df175 openWith(String localPath) throws Exception {
        // Every request to this server answers 200 with audio/mpeg and a short body, enough for a
        // download to produce a cached file.
        server = TestHost.serve(200, "audio/mpeg", "ID3 audio".getBytes(StandardCharsets.UTF_8));
        // Replaces the current playlist before opening, so the player lists three tracks: index 0
        // served locally, index 1 the given path, index 2 a remote URL.
        Audioplayer_1610197580_56431df175_PlaylistManager.setCurrentPlaylist(new PlaylistExpander("p", "audio")
                .addTracks(new String[]{TestHost.url(server, "/served.mp3"), localPath, "https://audio.example.com/remote.mp3"},
                        new String[]{"Served", "Local", "Remote"}, null, null).build());
        return open(new ArrayList<Intent>()).get();
    }

    /**
     * ProgressDialog extends AlertDialog, which is why both instanceof checks are needed before
     * the message text is read.
     */
    private static String dialogText() throws Exception {
        // The latest dialog is the ProgressDialog (dialog 3) until the info arrives.
        TestHost.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void listsTheExpandedTracksThenTheSavedOnes() throws Exception {
        // On the first open the player expands its resource arrays into a playlist, so the last
        // service intent run is the expand action and the titles match the titles array.
        List<Intent> ran = new ArrayList<>();
        ActivityController<Audioplayer_1610197580_56431df175> first = open(ran);
        List<String> expected = java.util.Arrays.asList(app().getResources().getStringArray(R.array.audioplayer_titles));
        assertEquals(expected, titles(first.get()));
        assertEquals(Audioplayer_1610197580_56431df175_PlaylistManager.action_expand, ran.get(ran.size() - 1).getAction());
        first.destroy();

        // Clearing the in-memory playlist makes the second open rely on what the first one saved:
        // no expand intent may run, yet the same titles appear and the status reads FRESH.
        Audioplayer_1610197580_56431df175_PlaylistManager.setCurrentPlaylist(null);
        ran.clear();
        Audioplayer_1610197580_56431df175 second = open(ran).get();
        assertEquals(expected, titles(second));
        for (Intent intent : ran) {
            assertFalse(Audioplayer_1610197580_56431df175_PlaylistManager.action_expand.equals(intent.getAction()));
        }
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1610197580_56431df175_PlaylistManager.readStatus(app()));
    }

    @Test
    public void downloadedTrackShowsItsTagsAndItsDownloadCanBeDeleted() throws Exception {
        // The local path does not exist, so the served track at position 0 is the one downloaded.
        Audioplayer_1610197580_56431df175 player = openWith("/nowhere/local.mp3");
        String url = TestHost.url(server, "/served.mp3");
        select(player, R.id.download, 0);
        List<Intent> ran = TestHost.runStartedServices();
        // The first service run is the download, and it carries the served URL as its source.
        assertEquals(url, ran.get(0).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        String path = cacheService.getFilePath(url);
        assertTrue(cacheService.isCached(url));

        // Tags are registered under the cached file's path; the info text shows them while its
        // Path line still reports the URL.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Speech");
        select(player, R.id.track_info, 0);
        assertEquals("Title: Served\nArtist: The Artist\nAlbum: The Album\nGenre: Speech\nPath: " + url, dialogText());

        // Deletion finishes asynchronously, so the test waits until the cache forgets the URL
        // before checking that the file is gone.
        select(player, R.id.delete_download, 0);
        TestHost.await(() -> !cacheService.isCached(url));
        assertFalse(new File(path).exists());
    }

    @Test
    public void trackNotOnTheDeviceShowsTitleAndPathOnly() throws Exception {
        Audioplayer_1610197580_56431df175 player = openWith("/nowhere/local.mp3");
        // Position 2 is the remote track, which has not been downloaded and is not on the device,
        // so only the Title and Path lines appear.
        select(player, R.id.track_info, 2);
        assertEquals("Title: Remote\nPath: https://audio.example.com/remote.mp3", dialogText());
    }

    @Test
    public void trackInfoThatNeverComesEndsInAToast() throws Exception {
        // The file exists, but the shadow retriever is told to throw for its path, so reading its
        // tags fails.
        File local = new File(app().getFilesDir(), "broken.mp3");
        assertTrue(local.createNewFile());
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(local.getPath()), new IllegalArgumentException("unreadable"));
        final Audioplayer_1610197580_56431df175 player = openWith(local.getPath());
        select(player, R.id.track_info, 1);
        // Dialog id 3 is the progress dialog the player shows while gathering info.
        assertTrue(shadowOf(player).getDialogById(3).isShowing());
        TestHost.await(() -> player.errorMessage != null);

        // Robolectric's removeDialog forgets the dialog without dismissing it.
        ShadowLooper.idleMainLooper(Audioplayer_1610197580_56431df175.INFO_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        // Advancing the main looper by the info timeout lets the player's timeout run: dialog 3 is
        // no longer registered, a toast reports the failure and infoLoaded stays false.
        assertNull(shadowOf(player).getDialogById(3));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertFalse(player.infoLoaded);
    }
}
