/*
 * Drives the movie loader end to end under Robolectric and prints what it produces instead of
 * asserting on it. A MoviePlayer, a PartialCache over a StorageReader and a LoadUnit are built
 * once. Each MovieDataHandler hands its chunk to the loader for that unit, which parses the
 * header, queues samples and reports formats or errors to the player. The player's fields are read
 * only after the main looper runs what was queued on it. A second unit sharing the same cache then
 * gets a chunk that leaves a gap.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import app.movie.decode.LoadUnit;
import app.movie.decode.MovieDataHandler;
import app.movie.decode.Sample;

import com.five_corp.ad.internal.movie.MoviePlayer;
import com.five_corp.ad.internal.movie.partialcache.Movie;
import com.five_corp.ad.internal.movie.partialcache.MovieLoader;
import com.five_corp.ad.internal.movie.partialcache.PartialCache;
import com.five_corp.ad.internal.storage.StorageReader;

import logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

/**
 * The movie loader's example: feeds the tiny MP4 in 1000-byte chunks through MovieDataHandler and
 * prints the formats the player is handed and the queued samples; then feeds a chunk that leaves
 * a gap, which is reported as an error. Run: mvn -q test -Dtest=MovieLoaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class MovieLoaderExample {
    @Test
    public void run() throws Exception {
        final byte[] mp4;
        try (InputStream in = getClass().getResourceAsStream("/sample.mp4")) {
            mp4 = in.readAllBytes();
        }
        final MoviePlayer player = new MoviePlayer(Looper.getMainLooper());
        final PartialCache cache = new PartialCache(new StorageReader(new Handler(Looper.getMainLooper())));
        final LoadUnit unit = new LoadUnit(cache, new Movie(new Logger()));
        final MovieLoader loader = new MovieLoader(player, unit);

        System.out.println("Feeding " + mp4.length + " bytes in chunks of 1000");
        for (int at = 0; at < mp4.length; at += 1000) {
            // The last chunk is the remainder: a 2500-byte file would go as chunks of 1000, 1000
            // and 500 bytes at offsets 0, 1000 and 2000.
            final int size = Math.min(1000, mp4.length - at);
            final byte[] chunk = new byte[size];
            System.arraycopy(mp4, at, chunk, 0, size);
            // The numbers after the cache are the byte count, the offset into the array and the
            // file position; each chunk here starts at array offset 0.
            new MovieDataHandler(loader, cache, size, 0, at, chunk).handle(unit);
            System.out.println("  chunk at " + at + ": video queue " + unit.videoSamples.size()
                    + ", audio queue " + unit.audioSamples.size());
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Duration: " + unit.movie.durationMs + " ms");
        System.out.println("Video format: " + player.videoFormat);
        System.out.println("Audio format: " + player.audioFormat);
        print("video", unit.videoSamples);
        print("audio", unit.audioSamples);

        System.out.println("A second unit gets its first chunk, then one starting at 1500 (a gap):");
        // It shares the cache with the first unit; the tests show that a unit whose cache is
        // another PartialCache is ignored entirely.
        final LoadUnit second = new LoadUnit(cache, new Movie(new Logger()));
        final MovieLoader secondLoader = new MovieLoader(player, second);
        new MovieDataHandler(secondLoader, cache, 1000, 0, 0, mp4).handle(second);
        // This passes 1000 bytes from array offset 1500 at file position 1500, while the unit
        // holds only [0, 1000); the tests report such a gap as
        // BYTE_BUFFER_CHAIN_APPEND_DISCONTINUITY with unit state 3.
        new MovieDataHandler(secondLoader, cache, 1000, 1500, 1500, mp4).handle(second);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("  error: " + player.error.code + " (" + player.error.message + "), unit state " + second.state);
    }

    private static void print(String track, Iterable<Sample> samples) {
        for (Sample s : samples) {
            System.out.printf("  %s sample: %5d bytes at %7d us, flags %d%s%n",
                    track, s.size, s.timeUs, s.flags, s.last ? ", last" : "");
        }
    }
}
