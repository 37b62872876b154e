package com.pelberia.Trumpsong;

/**
 * The kinds of interstitial ad that a helper offers.
 */
final class AdTypes {
    static final int DEFAULT = 0;

    private AdTypes() {
    }
}
