/*
 * Wraps the tags in one object for InfoRequest.Listener.onResponse.
 */
package com.pelberia.Trumpsong;

/**
 * What an InfoRequest read.
 */
public class InfoResponse {
    public final TrackInfo trackInfo;

    public InfoResponse(TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }
}
