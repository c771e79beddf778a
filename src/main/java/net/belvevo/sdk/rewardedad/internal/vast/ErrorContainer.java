/*
 * Holds an immutable VAST error: a required Code, whose enum has a single kind, and a message that
 * may be null.
 */
package net.belvevo.sdk.rewardedad.internal.vast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A VAST error: its kind and a readable message.
 */
public class ErrorContainer {
    public enum Code {
        VAST_ERROR_GENERAL_LINEAR_ERROR
    }

    @NonNull
    public final Code code;
    @Nullable
    public final String message;

    public ErrorContainer(@NonNull final Code code, @Nullable final String message) {
        this.code = code;
        this.message = message;
    }
}
