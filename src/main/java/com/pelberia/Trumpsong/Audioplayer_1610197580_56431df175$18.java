package com.pelberia.Trumpsong;

/**
 * This path opens dialog 2 with only item's title and path. All other fields are blank.
 */
final class Audioplayer_1610197580_56431df175$18 implements Runnable {
    final Audioplayer_1610197580_56431df175 outer;
    final AudioItem item;

    Audioplayer_1610197580_56431df175$18(Audioplayer_1610197580_56431df175 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1610197580_56431df175.access$4900(this.outer);
        // Unlike the listener in $17, access$5100 runs here before the fields are filled and
        // before infoLoaded is set.
        Audioplayer_1610197580_56431df175.access$5100(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoPath = this.item.path;
        Audioplayer_1610197580_56431df175.access$4700(this.outer);
        this.outer.infoLoaded = true;
        this.outer.showDialog(2);
    }
}
