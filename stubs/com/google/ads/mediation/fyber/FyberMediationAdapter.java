// Stand-in for the Fyber mediation adapter class (com.google.ads.mediation.fyber), used only as
// the key of its network extras in an ad request.
package com.google.ads.mediation.fyber;

public class FyberMediationAdapter {
}
