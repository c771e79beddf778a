// Stand-in part shared by the Google Mobile Ads full-screen ads (AppOpenAd, InterstitialAd; not
// served here): loading and showing without an ad server. It has no counterpart in the real SDK.
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Function;
import java.util.regex.Pattern;

public abstract class FullScreenAd {
    private static final Pattern AD_UNIT = Pattern.compile("ca-app-pub-\\d+/\\d+");

    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    protected FullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Answers later on the main looper: a blank or malformed ad unit fails with a LoadAdError,
     * a well-formed one loads an ad made by {@code create}.
     */
    protected static <T extends FullScreenAd> void load(
            String adUnitId, AdLoadCallback<T> callback, Function<String, T> create) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || !AD_UNIT.matcher(adUnitId).matches()) {
                callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
                        "Invalid ad unit ID: '" + adUnitId + "'", MobileAds.ERROR_DOMAIN));
            } else {
                callback.onAdLoaded(create.apply(adUnitId));
            }
        });
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    /**
     * Reports shown and impression, then dismissed (nobody watches the ad here), on the main
     * looper. An ad can be shown once: a later show fails to show with an AdError.
     */
    public void show(Activity activity) {
        boolean alreadyShown = shown;
        shown = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            FullScreenContentCallback callback = fullScreenContentCallback;
            if (callback == null) {
                return;
            }
            if (alreadyShown) {
                callback.onAdFailedToShowFullScreenContent(new AdError(1,
                        "The ad has already been shown: " + adUnitId, MobileAds.ERROR_DOMAIN));
                return;
            }
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
            callback.onAdDismissedFullScreenContent();
        });
    }
}
