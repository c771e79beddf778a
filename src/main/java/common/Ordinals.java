package common;

/** Steps stored as 1-based numbers (0 meaning unset) are read back as 0-based ordinals. */
public final class Ordinals {
    private Ordinals() {
    }

    public static int ordinalOf(int value) {
        if (value < 1) {
            throw new IllegalArgumentException("no step set: " + value);
        }
        return value - 1;
    }
}
