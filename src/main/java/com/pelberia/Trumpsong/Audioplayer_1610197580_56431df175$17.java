package com.pelberia.Trumpsong;

final class Audioplayer_1610197580_56431df175$17 implements TrackInfoListener {
    final Audioplayer_1610197580_56431df175 outer;
    final AudioItem item;

    Audioplayer_1610197580_56431df175$17(Audioplayer_1610197580_56431df175 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        Audioplayer_1610197580_56431df175.access$4900(this.outer);
        // Title and path always come from item, never from info.
        this.outer.infoTitle = this.item.title;
        // A null info still opens dialog 2, with artist, album and genre set to "" rather than
        // null.
        if (info != null) {
            this.outer.infoArtist = info.artist;
            this.outer.infoAlbum = info.album;
            this.outer.infoGenre = info.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoPath = this.item.path;
        Audioplayer_1610197580_56431df175.access$4700(this.outer);
        // Set after every info field is filled and before dialog 2 opens.
        this.outer.infoLoaded = true;
        Audioplayer_1610197580_56431df175.access$5100(this.outer);
        this.outer.showDialog(2);
    }
}
