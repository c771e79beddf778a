/*
 * Tests MovieDataHandler against a small real MP4 by feeding a LoadUnit byte ranges and checking
 * what reaches the MoviePlayer, the unit's buffer and sample queues, and the PartialCache and
 * StorageReader. setUp rereads the file and builds fresh instances for each test, so a test may
 * corrupt mp4 or fill queues without affecting the others. feed is the usual entry point: it
 * copies a byte range into chunks, hands them through a MovieLoader for the given unit, then runs
 * the main looper so the player's formats, error and counters can be read. SAMPLES_START and
 * FIRST_VIDEO_END let tests cut chunks exactly at the header's end and inside the first sample.
 */
package app.movie.decode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import com.five_corp.ad.internal.movie.MoviePlayer;
import com.five_corp.ad.internal.movie.partialcache.Movie;
import com.five_corp.ad.internal.movie.partialcache.MovieLoader;
import com.five_corp.ad.internal.movie.partialcache.PartialCache;
import com.five_corp.ad.internal.storage.StorageReader;

import common.ErrorCode;
import logging.Logger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.stream.LongStream;

@RunWith(RobolectricTestRunner.class)
public class MovieDataHandlerTest {
    /** sample.mp4: moov ends at 1654, the samples fill the mdat from 1670; the first, a video sample, ends at 2795. */
    private static final int SAMPLES_START = 1670;
    private static final int FIRST_VIDEO_END = 2795;

    private byte[] mp4;
    private MoviePlayer player;
    private StorageReader storage;
    /**
     * Every unit from newUnit shares this cache; a unit built over a different PartialCache is
     * ignored by the handler, as stoppedUnitAndAnotherCachesUnitAreIgnored shows.
     */
    private PartialCache cache;
    private LoadUnit unit;

    @Before
    public void setUp() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/sample.mp4")) {
            mp4 = in.readAllBytes();
        }
        player = new MoviePlayer(Looper.getMainLooper());
        storage = new StorageReader(new Handler(Looper.getMainLooper()));
        cache = new PartialCache(storage);
        unit = newUnit();
    }

    private LoadUnit newUnit() {
        return new LoadUnit(cache, new Movie(new Logger()));
    }

    /** Feeds file bytes [from, to) in chunks of at most step bytes, each placed at offset 3 of its array. */
    private void feed(LoadUnit u, int from, int to, int step) {
        // A new loader is made on each call, tied to u, but the player is shared, so its error and
        // counters accumulate across all units within one test.
        final MovieLoader loader = new MovieLoader(player, u);
        for (int at = from; at < to; at += step) {
            final int size = Math.min(step, to - at);
            // The three spare leading bytes make the handler read from a nonzero array offset; for
            // example, file bytes [1000, 2000) sit at data[3] to data[1002].
            final byte[] data = new byte[size + 3];
            System.arraycopy(mp4, at, data, 3, size);
            new MovieDataHandler(loader, cache, size, 3, at, data).handle(u);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] bytes(MediaFormat format, String key) {
        // Reading through a duplicate leaves the format's own buffer position untouched, so the
        // same key can be read again.
        final ByteBuffer b = format.getByteBuffer(key).duplicate();
        final byte[] out = new byte[b.remaining()];
        b.get(out);
        return out;
    }

    private static byte[] hex(String s) {
        // Each byte takes two hex digits, and the integer division drops an odd trailing digit.
        // Values above 7f wrap when cast, so "ff" gives -1.
        final byte[] out = new byte[s.length() / 2];
        for (int n = 0; n < out.length; n++) {
            out[n] = (byte) Integer.parseInt(s.substring(2 * n, 2 * n + 2), 16);
        }
        return out;
    }

    private boolean holdsFileBytes(Sample s, int at) {
        // A null sample, as peekFirst returns for an empty queue, never counts as matching.
        return s != null && Arrays.equals(s.bytes, s.offset, s.offset + s.size, mp4, at, at + s.size);
    }

    /** Checks each queued sample's time, less the first sample's, and its flags. */
    private static void checkTrack(Deque<Sample> queue, long[] timesUs, boolean allKey) {
        final List<Sample> samples = new ArrayList<>(queue);
        final int count = timesUs.length;
        assertEquals(count, samples.size());
        for (int n = 0; n < count; n++) {
            assertEquals(timesUs[n], samples.get(n).timeUs - samples.get(0).timeUs);
            // Only the first sample is a key frame unless allKey is set, and only the final sample
            // has its last flag set.
            assertEquals(allKey || n == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0, samples.get(n).flags);
            assertEquals(n == count - 1, samples.get(n).last);
        }
    }

    @Test
    public void loadsFormatsAndQueuesEverySampleInFileOrder() {
        feed(unit, 0, mp4.length, 1000);

        assertNull(player.error);
        assertEquals(1000, unit.movie.durationMs);
        final MediaFormat video = player.videoFormat;
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, video.getString(MediaFormat.KEY_MIME));
        assertEquals(64, video.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(64, video.getInteger(MediaFormat.KEY_HEIGHT));
        assertArrayEquals(hex("000000016764000aacd94426c044000003000400000300503c489658"), bytes(video, "csd-0"));
        assertArrayEquals(hex("0000000168ebe0e4b22c"), bytes(video, "csd-1"));
        final MediaFormat audio = player.audioFormat;
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, audio.getString(MediaFormat.KEY_MIME));
        assertEquals(8000, audio.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        // The mp4a entry's channel count: ffmpeg stores its template value 2 there (csd-0 says mono).
        assertEquals(2, audio.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        assertArrayEquals(hex("158856e500"), bytes(audio, "csd-0"));

        // 10 fps video with B-frames, in file order at their presentation times (ffprobe's pts), only
        // the first frame a sync sample; AAC frames of 1024 at 8 kHz.
        checkTrack(unit.videoSamples, new long[] {0, 200_000, 100_000, 300_000, 600_000, 400_000, 500_000,
            800_000, 700_000, 900_000}, false);
        // A 1024-sample AAC frame at 8 kHz lasts 128 ms, so the nine frames start at 0, 128000,
        // and so on up to 1024000 us.
        checkTrack(unit.audioSamples, LongStream.range(0, 9).map(n -> n * 128_000).toArray(), true);
        // Taken in file order, the samples of both queues are exactly the mdat's bytes.
        final Deque<Sample> v = new ArrayDeque<>(unit.videoSamples);
        final Deque<Sample> a = new ArrayDeque<>(unit.audioSamples);
        int at = SAMPLES_START;
        while (!v.isEmpty() || !a.isEmpty()) {
            // Whichever queue's head holds the bytes at the current file position is consumed,
            // with video tried first. The walk fails if neither head matches, and it must end
            // exactly at the file's length.
            final Sample s = holdsFileBytes(v.peekFirst(), at) ? v.pollFirst() : a.pollFirst();
            assertTrue("sample at " + at, holdsFileBytes(s, at));
            at += s.size;
        }
        assertEquals(mp4.length, at);
        // Each queue filled from empty once; far from 50 samples, loading goes on.
        assertEquals(1, player.videoSamplesWaiting);
        assertEquals(1, player.audioSamplesWaiting);
        assertTrue(cache.loading);
    }

    @Test
    public void headerSplitAcrossManyChunksAndSamplesWaitUntilFullyBuffered() {
        // The 1670 header bytes go in 7-byte chunks, 238 full ones and a final 4-byte one, so
        // boxes are split at many points.
        feed(unit, 0, SAMPLES_START, 7);
        assertEquals(64, player.videoFormat.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(8000, player.audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));

        // Bytes 1670 to 2794 go as chunks of 1058 and 66 bytes. The first video sample still lacks
        // its last byte, so nothing is queued yet.
        feed(unit, SAMPLES_START, FIRST_VIDEO_END - 1, 1058);
        assertEquals(0, unit.videoSamples.size());
        feed(unit, FIRST_VIDEO_END - 1, FIRST_VIDEO_END, 1);
        assertEquals(1, unit.videoSamples.size());
        assertEquals(0, unit.audioSamples.size());

        feed(unit, FIRST_VIDEO_END, mp4.length, 500);
        assertNull(player.error);
        assertTrue(holdsFileBytes(unit.videoSamples.peekFirst(), SAMPLES_START));
        assertEquals(10, unit.videoSamples.size());
        assertEquals(9, unit.audioSamples.size());
    }

    @Test
    public void nonPositiveSizeAndBadHeaderAreReportedAndStopTheUnit() {
        feed(unit, 0, 100, 100);
        // This passes 50 bytes at file position 150 while the buffer ends at 100. The chunk is
        // rejected, so the limit stays at 100.
        new MovieDataHandler(new MovieLoader(player, unit), cache, 50, 0, 150, mp4).handle(unit);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ErrorCode.BYTE_BUFFER_CHAIN_APPEND_DISCONTINUITY, player.error.code);
        assertEquals(3, unit.state);
        assertEquals(100, unit.buffer.limit);

        final LoadUnit other = newUnit();
        // A zero byte count is rejected before anything is appended.
        new MovieDataHandler(new MovieLoader(player, other), cache, 0, 0, 0, mp4).handle(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ErrorCode.ON_LOAD_NEW_DATA_NON_POSITIVE_SIZE, player.error.code);
        assertEquals(3, other.state);
        assertEquals(0, other.buffer.limit);

        // The moov (after the ftyp) whose first child claims more bytes than the moov holds.
        final int moov = ByteBuffer.wrap(mp4).getInt(0);
        // ByteBuffer reads big-endian by default, so moov holds the ftyp's size, which is where
        // the moov starts. Offset moov + 8 is the high byte of the first child's 32-bit size, just
        // past the moov's own size and type. Writing 0x7f there makes that size at least
        // 0x7f000000 bytes. The change stays within this test because setUp rereads the file.
        mp4[moov + 8] = 0x7f;
        final LoadUnit bad = newUnit();
        feed(bad, 0, SAMPLES_START, 1000);
        assertEquals(ErrorCode.MOVIE_HEADER_PARSE_FAILURE, player.error.code);
        assertEquals(3, bad.state);
    }

    @Test
    public void stoppedUnitAndAnotherCachesUnitAreIgnored() {
        unit.state = 3;
        feed(unit, 0, 100, 100);
        // The unit is already in state 3, so none of the fed bytes are appended.
        assertEquals(0, unit.buffer.limit);

        final LoadUnit other = new LoadUnit(new PartialCache(storage), new Movie(new Logger()));
        // The whole file goes in as one chunk, yet the unit stays in state 1 and the player gets
        // neither a format nor an error.
        feed(other, 0, mp4.length, mp4.length);
        assertEquals(0, other.buffer.limit);
        assertEquals(1, other.state);
        assertNull(player.error);
        assertNull(player.videoFormat);
    }

    @Test
    public void pausesStorageOnlyOnceBothQueuesHoldMoreThanFifty() {
        // The video queue starts with 50 empty samples while the audio queue starts empty.
        for (int n = 0; n < 50; n++) {
            unit.videoSamples.add(new Sample(new byte[0], 0, 0, 0, 0, false));
        }
        feed(unit, 0, mp4.length, 1000);
        // After the whole file, video holds 60 samples but audio only 9, so loading and reading
        // continue.
        assertTrue(cache.loading);
        assertTrue(storage.reading);

        final LoadUnit full = newUnit();
        for (int n = 0; n < 50; n++) {
            full.videoSamples.add(new Sample(new byte[0], 0, 0, 0, 0, false));
            full.audioSamples.add(new Sample(new byte[0], 0, 0, 0, 0, false));
        }
        // Both queues end above 50, with 60 video and 59 audio samples, so the cache stops
        // loading, drops its storage and the reader stops.
        feed(full, 0, mp4.length, 1000);
        assertFalse(cache.loading);
        assertNull(cache.storage);
        assertFalse(storage.reading);
        // Queues that were not empty are not signalled again.
        assertEquals(0, player.videoSamplesWaiting);
        assertEquals(1, player.audioSamplesWaiting);
    }
}
