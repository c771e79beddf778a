// Stand-in for Vungle's privacy settings (com.vungle.ads.VunglePrivacySettings); the ad service is
// not rebuilt. It keeps the GDPR and CCPA status it is told.
package com.vungle.ads;

public final class VunglePrivacySettings {
    private static boolean gdprConsent;
    private static String gdprMessageVersion;
    private static boolean ccpaStatus;

    private VunglePrivacySettings() {
    }

    public static void setGDPRStatus(boolean optIn, String consentMessageVersion) {
        gdprConsent = optIn;
        gdprMessageVersion = consentMessageVersion;
    }

    public static void setCCPAStatus(boolean optIn) {
        ccpaStatus = optIn;
    }
}
