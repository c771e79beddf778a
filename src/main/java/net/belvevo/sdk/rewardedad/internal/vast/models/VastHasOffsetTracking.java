package net.belvevo.sdk.rewardedad.internal.vast.models;

import androidx.annotation.NonNull;

/**
 * A tracking URL to call once playback reaches an offset, in milliseconds.
 */
public class VastHasOffsetTracking {
    @NonNull
    public final Long offset;
    @NonNull
    public final String uri;

    public VastHasOffsetTracking(@NonNull final Long offset, @NonNull final String uri) {
        this.offset = offset;
        this.uri = uri;
    }
}
