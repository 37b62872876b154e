/*
 * Callback that receives the tags read from a track's file.
 */
package com.pelberia.Trumpsong;

public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
