/*
 * A Robolectric test checks that VastProgressTracker reads the position from a supplier on each
 * main-looper tick, with a duration of 1000 ms. It also checks that each event is reported once
 * and only while the tracker is started. tick() runs one tick's worth of time and compares the
 * whole event list.
 */
package net.belvevo.sdk.rewardedad.internal.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VastProgressTrackerTest {
    private final List<String> events = new ArrayList<>();
    /**
     * Read by the position supplier; the test moves it between ticks.
     */
    private long position;

    private void tick(List<String> expected) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(VastProgressTracker.TICK_MS));
        assertEquals(expected, events);
    }

    @Test
    public void reportsEachEventOnceAndOnlyWhileStarted() {
        VastProgressTracker tracker = new VastProgressTracker(new VastProgressTracker.Listener() {
            @Override public void videoViewStarted() { events.add("started"); }
            @Override public void videoViewReachedProgressOffset(List<String> urls) { events.add("offsets" + urls); }
            @Override public void videoViewReachedFirstQuartile() { events.add("q1"); }
            @Override public void videoViewReachedMidpoint() { events.add("mid"); }
            @Override public void videoViewReachedThirdQuartile() { events.add("q3"); }
            @Override public void videoViewReachedComplete() { events.add("complete"); }
        }, () -> position, new HandlerDispatcher(new Handler(getMainLooper())), 1000);
        tracker.addCustomProgress(100, "a");
        tracker.addCustomProgress(900, "c");
        // The two offsets at 100 are reported together, in the order they were added.
        tracker.addCustomProgress(100, "b");
        tracker.start();
        // At position 0 only started is reported.
        tick(Arrays.asList("started"));
        position = 500;
        List<String> half = Arrays.asList("started", "offsets[a, b]", "q1", "mid");
        // Position 500 of 1000 passes the offsets at 100, the first quartile and the midpoint, all
        // in one tick.
        tick(half);
        // The same position reports nothing again.
        tick(half);
        tracker.stop();
        position = 1000;
        // While stopped, even the end position reports nothing.
        tick(half);
        tracker.start();
        List<String> all = new ArrayList<>(half);
        all.addAll(Arrays.asList("offsets[c]", "q3", "complete"));
        // After restarting, the position reaches the end and brings the offset at 900, the third
        // quartile and complete.
        tick(all);
        tick(all);
    }
}
