// Stand-in for the InMobi mediation adapter's consent holder (com.google.ads.mediation.inmobi);
// the ad service is not rebuilt. It keeps the GDPR consent object it is told.
package com.google.ads.mediation.inmobi;

import org.json.JSONObject;

public final class InMobiConsent {
    private static JSONObject consentObj;

    private InMobiConsent() {
    }

    public static void updateGDPRConsent(JSONObject consentObj) {
        InMobiConsent.consentObj = consentObj;
    }
}
