// Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads, not served here).
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    /** Network extras by adapter class name, as the request was built. */
    protected final Map<String, Bundle> networkExtras;

    protected AdRequest(Map<String, Bundle> networkExtras) {
        this.networkExtras = new HashMap<>(networkExtras);
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest(new HashMap<>());
        }
    }
}
