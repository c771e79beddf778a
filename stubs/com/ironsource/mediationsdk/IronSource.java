// Stand-in for IronSource's SDK entry point (com.ironsource.mediationsdk.IronSource); the ad
// service is not rebuilt. It keeps the consent, the metadata and the resumed state it is told.
package com.ironsource.mediationsdk;

import android.app.Activity;
import java.util.HashMap;
import java.util.Map;

public final class IronSource {
    private static boolean consent;
    private static final Map<String, String> metaData = new HashMap<>();
    private static boolean resumed;

    private IronSource() {
    }

    public static void setConsent(boolean consent) {
        IronSource.consent = consent;
    }

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    public static void onPause(Activity activity) {
        resumed = false;
    }

    public static void onResume(Activity activity) {
        resumed = true;
    }
}
