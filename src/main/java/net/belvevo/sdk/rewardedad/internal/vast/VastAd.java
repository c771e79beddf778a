package net.belvevo.sdk.rewardedad.internal.vast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import net.belvevo.sdk.rewardedad.internal.vast.models.VastHasOffsetTracking;

/**
 * The ad a VastPlayer plays: its error URLs and its offset tracking events by kind
 * ("progress", "timeSpentViewing").
 */
public class VastAd {
    @NonNull
    public final List<String> errors;
    @NonNull
    private final Map<String, List<VastHasOffsetTracking>> offsetTrackingEvents;

    public VastAd(@NonNull final List<String> errors,
                  @NonNull final Map<String, List<VastHasOffsetTracking>> offsetTrackingEvents) {
        this.errors = errors;
        this.offsetTrackingEvents = offsetTrackingEvents;
    }

    /**
     * The ad's tracking events of the given kind, or null when it has none.
     */
    @Nullable
    public List<VastHasOffsetTracking> getOffsetTrackingEventUris(@NonNull final String event) {
        final List<VastHasOffsetTracking> events = offsetTrackingEvents.get(event);
        return events == null || events.isEmpty() ? null : events;
    }
}
