// Stand-in for Fyber's InneractiveAdManager (com.fyber.inneractive.sdk.external); the ad service
// is not rebuilt. It keeps the GDPR consent and the privacy strings it is told.
package com.fyber.inneractive.sdk.external;

public final class InneractiveAdManager {
    private static boolean gdprConsent;
    private static String gdprConsentString;
    private static String usPrivacyString;

    private InneractiveAdManager() {
    }

    public static void setGdprConsent(boolean wasConsentGiven) {
        gdprConsent = wasConsentGiven;
    }

    public static void setGdprConsentString(String consentString) {
        gdprConsentString = consentString;
    }

    public static void setUSPrivacyString(String privacyString) {
        usPrivacyString = privacyString;
    }
}
