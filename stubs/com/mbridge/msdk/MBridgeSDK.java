// Stand-in for Mintegral's MBridgeSDK (com.mbridge.msdk, not served here): keeps the consent and
// do-not-track settings it is told; no ad network is reached.
package com.mbridge.msdk;

import android.content.Context;

public class MBridgeSDK {
    private int consentStatus = -1;
    private boolean doNotTrack;

    public void setConsentStatus(Context context, int status) {
        consentStatus = status;
    }

    public void setDoNotTrackStatus(boolean status) {
        doNotTrack = status;
    }
}
