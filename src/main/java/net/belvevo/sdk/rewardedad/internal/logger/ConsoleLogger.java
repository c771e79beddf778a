package net.belvevo.sdk.rewardedad.internal.logger;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Writes the SDK's log lines to Logcat. prod() always writes; devel() is the development-only
 * channel and writes only when the logger was made with development logging on.
 */
public class ConsoleLogger {
    @NonNull
    private final Channel prod = new Channel(true);
    @NonNull
    private final Channel devel;

    public ConsoleLogger(final boolean develEnabled) {
        devel = new Channel(develEnabled);
    }

    @NonNull
    public Channel prod() {
        return prod;
    }

    @NonNull
    public Channel devel() {
        return devel;
    }

    public static class Channel {
        private final boolean enabled;

        Channel(final boolean enabled) {
            this.enabled = enabled;
        }

        public void d(@NonNull final String tag, @NonNull final String message) {
            if (enabled) {
                Log.d(tag, message);
            }
        }

        public void w(@NonNull final String tag, @NonNull final String message) {
            if (enabled) {
                Log.w(tag, message);
            }
        }
    }
}
