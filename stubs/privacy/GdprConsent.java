// Stand-in for the ad network's GDPR data-use consent (used with consent.ConsentStore), under the
// package the code names.
package privacy;

public final class GdprConsent {
    public enum Level { NON_BEHAVIORAL, BEHAVIORAL }

    private final Level level;

    public GdprConsent(Level level) {
        this.level = level;
    }
}
