package com.pelberia.Trumpsong;

/**
 * Keeps the playlist that playback would use, as the playlist manager hands it on. There is no
 * playback engine: nothing in the app plays a track.
 */
public final class AudioService {
    /** The playlist that playback would use, null while there is none. */
    static volatile Playlist playlist;

    private AudioService() {
    }

    /** A playlist was loaded: it is the one to play. */
    static void onPlaylistLoaded(Playlist pl) {
        playlist = pl;
    }

    /** A playlist was expanded into pl: it is the one to play. */
    static void onPlaylistExpanded(Playlist pl) {
        playlist = pl;
    }
}
