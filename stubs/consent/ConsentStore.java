// Stand-in for the ad network's data-use consent API (the code's "ChartBoost settings"), under the
// package the code names; the ad service is not rebuilt. It keeps the latest consent of each kind.
package consent;

import android.content.Context;
import privacy.CcpaConsent;
import privacy.GdprConsent;

public final class ConsentStore {
    private static GdprConsent gdpr;
    private static CcpaConsent ccpa;

    private ConsentStore() {
    }

    public static synchronized void addDataUseConsent(Context context, GdprConsent consent) {
        gdpr = consent;
    }

    public static synchronized void addDataUseConsent(Context context, CcpaConsent consent) {
        ccpa = consent;
    }
}
