package com.five_corp.ad.internal.movie.partialcache;

import android.media.MediaCodec;

import app.movie.decode.TrackFormats;

import logging.Logger;

import java.util.Arrays;

/**
 * The movie being loaded: its box reader reads the boxes until the moov is parsed; the video and
 * audio sample tables give the samples, and the next video and audio sample to queue is counted.
 */
public final class Movie extends TrackFormats {
    public final Logger logger;
    public BoxParser.BoxReader boxReader;
    public BoxParser.MoovBox moov;
    public int nextVideoSample;
    public int nextAudioSample;
    public SampleTable videoTable;
    public SampleTable audioTable;
    public boolean headerParsed;

    public Movie(Logger logger) {
        this.logger = logger;
    }

    /** The first child of the box that is of the given class, or null. */
    public static BoxParser.Box firstChild(BoxParser.Box box, Class<?> type) {
        for (BoxParser.Box child : box.children) {
            if (type.isInstance(child)) {
                return child;
            }
        }
        return null;
    }

    /**
     * A track's sample table: {@code count} samples, each with its file offset, size, presentation
     * time in µs and flags.
     */
    public static final class SampleTable {
        public final int count;
        public final long[] times;
        private final int[] offsets;
        private final int[] sizes;
        /** The sync samples' numbers, or null when every sample is one. */
        private final int[] sync;

        public SampleTable(long timescale, BoxParser.StblBox stbl, Logger logger) {
            final BoxParser.StszBox stsz = (BoxParser.StszBox) firstChild(stbl, BoxParser.StszBox.class);
            final BoxParser.StscBox stsc = (BoxParser.StscBox) firstChild(stbl, BoxParser.StscBox.class);
            final BoxParser.StcoBox stco = (BoxParser.StcoBox) firstChild(stbl, BoxParser.StcoBox.class);
            final BoxParser.Co64Box co64 = (BoxParser.Co64Box) firstChild(stbl, BoxParser.Co64Box.class);
            final BoxParser.SttsBox stts = (BoxParser.SttsBox) firstChild(stbl, BoxParser.SttsBox.class);
            final BoxParser.CttsBox ctts = (BoxParser.CttsBox) firstChild(stbl, BoxParser.CttsBox.class);
            final BoxParser.StssBox stss = (BoxParser.StssBox) firstChild(stbl, BoxParser.StssBox.class);

            sizes = stsz == null ? new int[0] : stsz.sampleSizes;
            final long[] chunkOffsets = stco != null ? stco.chunkOffsets : co64 != null ? co64.chunkOffsets : new long[0];
            final int[] firstChunks = stsc == null ? new int[0] : stsc.firstChunks;
            offsets = new int[sizes.length];
            // Samples lie one after another in each chunk; a run of stsc applies from its first
            // chunk until the next run starts.
            int n = 0;
            int run = 0;
            for (int chunk = 0; chunk < chunkOffsets.length && n < sizes.length && firstChunks.length > 0; chunk++) {
                while (run + 1 < firstChunks.length && firstChunks[run + 1] <= chunk + 1) {
                    run++;
                }
                long offset = chunkOffsets[chunk];
                for (int s = 0; s < stsc.samplesPerChunk[run] && n < sizes.length; s++, n++) {
                    offsets[n] = (int) offset;
                    offset += sizes[n];
                }
            }
            count = n;

            long timed = 0;
            if (stts != null) {
                for (int runLength : stts.sampleCounts) {
                    timed += runLength & 0xffffffffL;
                }
            }
            times = new long[(int) Math.min(timed, count)];
            long time = 0;
            for (int entry = 0, s = 0; s < times.length; entry++) {
                for (long left = stts.sampleCounts[entry] & 0xffffffffL; left > 0 && s < times.length; left--, s++) {
                    times[s] = time;
                    time += stts.sampleDeltas[entry] & 0xffffffffL;
                }
            }
            // A sample's composition offset turns its decode time into its presentation time.
            for (int entry = 0, s = 0; ctts != null && entry < ctts.sampleCounts.length; entry++) {
                for (long left = ctts.sampleCounts[entry] & 0xffffffffL; left > 0 && s < times.length; left--, s++) {
                    times[s] += ctts.sampleOffsets[entry];
                }
            }
            for (int s = 0; s < times.length; s++) {
                times[s] = times[s] * 1000000L / timescale;
            }
            sync = stss == null ? null : stss.syncSamples;
        }

        /** Flags of sample {@code n}: a key frame when it is a sync sample. */
        public int flags(int n) {
            return sync == null || Arrays.binarySearch(sync, n + 1) >= 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
        }

        /** File offset of sample {@code n}. */
        public int offset(int n) {
            return offsets[n];
        }

        /** Size of sample {@code n}. */
        public int size(int n) {
            return sizes[n];
        }
    }
}
