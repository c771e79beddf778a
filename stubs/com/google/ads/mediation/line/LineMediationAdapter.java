// Stand-in for the LINE mediation adapter class (com.google.ads.mediation.line), used only as the
// key of its network extras in an ad request.
package com.google.ads.mediation.line;

public class LineMediationAdapter {
}
