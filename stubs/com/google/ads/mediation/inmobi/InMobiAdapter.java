// Stand-in for the InMobi mediation adapter class (com.google.ads.mediation.inmobi), used only as
// the key of its network extras in an ad request.
package com.google.ads.mediation.inmobi;

public class InMobiAdapter {
}
