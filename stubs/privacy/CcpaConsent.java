// Stand-in for the ad network's CCPA data-use consent (used with consent.ConsentStore), under the
// package the code names.
package privacy;

public final class CcpaConsent {
    public enum Level { OPT_OUT_SALE, OPT_IN_SALE }

    private final Level level;

    public CcpaConsent(Level level) {
        this.level = level;
    }
}
