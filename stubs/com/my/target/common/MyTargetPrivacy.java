// Stand-in for myTarget's privacy settings (com.my.target.common.MyTargetPrivacy); the ad service
// is not rebuilt. It keeps the consent and age flags it is told.
package com.my.target.common;

public final class MyTargetPrivacy {
    private static boolean userConsent;
    private static boolean userAgeRestricted;
    private static boolean ccpaUserConsent;

    private MyTargetPrivacy() {
    }

    public static void setUserConsent(boolean consent) {
        userConsent = consent;
    }

    public static void setUserAgeRestricted(boolean restricted) {
        userAgeRestricted = restricted;
    }

    public static void setCcpaUserConsent(boolean consent) {
        ccpaUserConsent = consent;
    }
}
