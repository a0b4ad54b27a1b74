/*
 * Immutable record of one track: id, display name, playable URL or file path, and lyrics. It is
 * Serializable so a list of these can travel as an Intent extra, as the test's "SONGS" list does.
 */
package com.brisania.mystyle.topsinger.turkisinger.olgabozuka;

import java.io.Serializable;

public class ItemListTrack implements Serializable {
    private String trackId;
    private String trackName;
    private String trackUrl;
    private String trackLyrics;

    public ItemListTrack(String trackId, String trackName, String trackUrl, String trackLyrics) {
        this.trackId = trackId;
        this.trackName = trackName;
        this.trackUrl = trackUrl;
        this.trackLyrics = trackLyrics;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getTrackUrl() {
        return trackUrl;
    }

    public String getTrackLyrics() {
        return trackLyrics;
    }
}
