// Stand-in for the Vungle mediation adapter class (com.vungle.mediation.VungleInterstitialAdapter),
// used only as the key of its network extras in an ad request.
package com.vungle.mediation;

public class VungleInterstitialAdapter {
}
