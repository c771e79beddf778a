// Stand-in for InMobi's SDK entry point (com.inmobi.sdk.InMobiSdk): only the consent key is used.
package com.inmobi.sdk;

public final class InMobiSdk {
    public static final String IM_GDPR_CONSENT_AVAILABLE = "gdpr_consent_available";

    private InMobiSdk() {
    }
}
