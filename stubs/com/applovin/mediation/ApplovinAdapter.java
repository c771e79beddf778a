// Stand-in for the AppLovin mediation adapter class (com.applovin.mediation.ApplovinAdapter), used
// only as the key of its network extras in an ad request.
package com.applovin.mediation;

public class ApplovinAdapter {
}
