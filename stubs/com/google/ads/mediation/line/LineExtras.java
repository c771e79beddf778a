// Stand-in for the LINE mediation adapter's extras (com.google.ads.mediation.line.LineExtras):
// builds the network extras Bundle from the ad-sound setting it is given.
package com.google.ads.mediation.line;

import android.os.Bundle;

public class LineExtras {
    private final boolean enableAdSound;

    public LineExtras(boolean enableAdSound) {
        this.enableAdSound = enableAdSound;
    }

    public Bundle build() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("enable_ad_sound", enableAdSound);
        return bundle;
    }
}
