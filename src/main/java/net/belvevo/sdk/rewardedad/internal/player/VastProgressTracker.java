/*
 * Turns a stream of playback positions into one-time VAST progress events. start posts the tick
 * runnable, which polls the VideoPlayer, passes the position to check and reposts itself every
 * TICK_MS while running. stop clears the flag and removes a pending tick. check compares the
 * position with the pending custom offsets and with thresholds derived from duration, and the
 * reported flags keep each event from repeating across ticks or restarts.
 */
package net.belvevo.sdk.rewardedad.internal.player;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * While started, reads the player's position on the dispatcher's thread at a steady tick and
 * reports, each once: the start (first tick), every custom offset reached (the URLs of the offsets
 * reached in one tick together), the quartiles of the duration and its end.
 */
public class VastProgressTracker {
    /**
     * The polling interval, so an offset is reported up to about 100 ms after playback passes it.
     */
    static final long TICK_MS = 100;

    public interface Listener {
        void videoViewStarted();

        void videoViewReachedProgressOffset(@NonNull List<String> urls);

        void videoViewReachedFirstQuartile();

        void videoViewReachedMidpoint();

        void videoViewReachedThirdQuartile();

        void videoViewReachedComplete();
    }

    public interface VideoPlayer {
        long getCurrentPosition();
    }

    private static final class CustomProgress {
        final long offsetMs;
        @NonNull
        final String uri;

        CustomProgress(final long offsetMs, @NonNull final String uri) {
            this.offsetMs = offsetMs;
            this.uri = uri;
        }
    }

    @NonNull
    private final Listener listener;
    @NonNull
    private final VideoPlayer videoPlayer;
    @NonNull
    private final HandlerDispatcher dispatcher;
    /**
     * Same unit as getCurrentPosition. The thresholds use integer division: a duration of 30001
     * gives 7500, 15000 and 22500.
     */
    private final long duration;
    /**
     * Offsets not yet reached, kept in insertion order rather than sorted. Entries leave the list
     * once reported, so each fires once.
     */
    @NonNull
    private final List<CustomProgress> pendingProgress = new ArrayList<>();

    private boolean running;
    private boolean startedReported;
    private boolean firstQuartileReported;
    private boolean midpointReported;
    private boolean thirdQuartileReported;
    private boolean completeReported;

    @NonNull
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Guards against a tick that runs after stop has cleared the flag.
            if (!running) {
                return;
            }
            check(videoPlayer.getCurrentPosition());
            // Read again because a listener called from check may have stopped the tracker.
            // Without this check, the loop would reschedule itself after stop.
            if (running) {
                dispatcher.dispatchDelayed(this, TICK_MS);
            }
        }
    };

    public VastProgressTracker(
            @NonNull final Listener listener, @NonNull final VideoPlayer videoPlayer,
            @NonNull final HandlerDispatcher dispatcher, final long duration) {
        this.listener = listener;
        this.videoPlayer = videoPlayer;
        this.dispatcher = dispatcher;
        this.duration = duration;
    }

    /**
     * An offset at or below the current position fires on the next tick.
     */
    public void addCustomProgress(final long offsetMs, @NonNull final String uri) {
        pendingProgress.add(new CustomProgress(offsetMs, uri));
    }

    public void start() {
        // A second start would post a second tick chain, and the player would be polled twice as
        // often.
        if (running) {
            return;
        }
        // The reported flags are never reset, so a restart resumes without repeating events
        // already sent.
        running = true;
        dispatcher.dispatch(tick);
    }

    public void stop() {
        running = false;
        dispatcher.cancel(tick);
    }

    private void check(final long position) {
        if (!startedReported) {
            startedReported = true;
            listener.videoViewStarted();
        }

        final List<String> urls = new ArrayList<>();
        // Removing through the iterator lets reached offsets leave the list during the loop. For
        // example, offsets 5000 and 8000 at position 9000 both go out in one list.
        for (final Iterator<CustomProgress> it = pendingProgress.iterator(); it.hasNext(); ) {
            final CustomProgress progress = it.next();
            if (position >= progress.offsetMs) {
                urls.add(progress.uri);
                it.remove();
            }
        }
        if (!urls.isEmpty()) {
            listener.videoViewReachedProgressOffset(urls);
        }

        // These checks are independent, so a jump from 0 to the full duration reports every
        // quartile and complete in one tick. A duration of 0 fires them all on the first tick.
        if (!firstQuartileReported && position >= duration / 4) {
            firstQuartileReported = true;
            listener.videoViewReachedFirstQuartile();
        }
        if (!midpointReported && position >= duration / 2) {
            midpointReported = true;
            listener.videoViewReachedMidpoint();
        }
        if (!thirdQuartileReported && position >= duration * 3 / 4) {
            thirdQuartileReported = true;
            listener.videoViewReachedThirdQuartile();
        }
        if (!completeReported && position >= duration) {
            completeReported = true;
            listener.videoViewReachedComplete();
        }
    }
}
