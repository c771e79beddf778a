package com.five_corp.ad.internal.movie.partialcache;

import android.media.MediaCodec;

import app.movie.decode.TrackFormats;

import logging.Logger;

import java.util.Arrays;

/**
 * The movie being loaded: {@code b} reads its boxes until {@code c}, the moov, is parsed
 * ({@code k}); {@code i}/{@code j} are the video/audio sample tables and {@code d}/{@code e} the
 * next video/audio sample to queue.
 */
public final class k_2 extends TrackFormats {
    public final Logger a;
    public h_2.B_2 b;
    public h_2.y_2 c;
    public int d;
    public int e;
    public a_2 i;
    public a_2 j;
    public boolean k;

    public k_2(Logger a) {
        this.a = a;
    }

    /** The first child of the box that is of the given class, or null. */
    public static h_2.u_2 a(h_2.u_2 box, Class<?> type) {
        for (h_2.u_2 child : box.c) {
            if (type.isInstance(child)) {
                return child;
            }
        }
        return null;
    }

    /**
     * A track's sample table: {@code i} samples, each with its file offset {@code b(n)}, size
     * {@code c(n)}, presentation time {@code f[n]} in µs and flags {@code a(n)}.
     */
    public static final class a_2 {
        public final int i;
        public final long[] f;
        private final int[] offsets;
        private final int[] sizes;
        /** The sync samples' numbers, or null when every sample is one. */
        private final int[] sync;

        public a_2(long timescale, h_2.l0_2 stbl, Logger logger) {
            final h_2.x_2 stsz = (h_2.x_2) k_2.a(stbl, h_2.x_2.class);
            final h_2.z_2 stsc = (h_2.z_2) k_2.a(stbl, h_2.z_2.class);
            final h_2.a0_2 stco = (h_2.a0_2) k_2.a(stbl, h_2.a0_2.class);
            final h_2.b0_2 co64 = (h_2.b0_2) k_2.a(stbl, h_2.b0_2.class);
            final h_2.w_2 stts = (h_2.w_2) k_2.a(stbl, h_2.w_2.class);
            final h_2.f0_2 ctts = (h_2.f0_2) k_2.a(stbl, h_2.f0_2.class);
            final h_2.c0_2 stss = (h_2.c0_2) k_2.a(stbl, h_2.c0_2.class);

            sizes = stsz == null ? new int[0] : stsz.f;
            final long[] chunkOffsets = stco != null ? stco.f : co64 != null ? co64.f : new long[0];
            final int[] firstChunks = stsc == null ? new int[0] : stsc.f;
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
                for (int s = 0; s < stsc.g[run] && n < sizes.length; s++, n++) {
                    offsets[n] = (int) offset;
                    offset += sizes[n];
                }
            }
            i = n;

            long timed = 0;
            if (stts != null) {
                for (int count : stts.f) {
                    timed += count & 0xffffffffL;
                }
            }
            f = new long[(int) Math.min(timed, i)];
            long time = 0;
            for (int entry = 0, s = 0; s < f.length; entry++) {
                for (long left = stts.f[entry] & 0xffffffffL; left > 0 && s < f.length; left--, s++) {
                    f[s] = time;
                    time += stts.g[entry] & 0xffffffffL;
                }
            }
            // A sample's composition offset turns its decode time into its presentation time.
            for (int entry = 0, s = 0; ctts != null && entry < ctts.f.length; entry++) {
                for (long left = ctts.f[entry] & 0xffffffffL; left > 0 && s < f.length; left--, s++) {
                    f[s] += ctts.g[entry];
                }
            }
            for (int s = 0; s < f.length; s++) {
                f[s] = f[s] * 1000000L / timescale;
            }
            sync = stss == null ? null : stss.f;
        }

        /** Flags of sample {@code n}: a key frame when it is a sync sample. */
        public int a(int n) {
            return sync == null || Arrays.binarySearch(sync, n + 1) >= 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
        }

        /** File offset of sample {@code n}. */
        public int b(int n) {
            return offsets[n];
        }

        /** Size of sample {@code n}. */
        public int c(int n) {
            return sizes[n];
        }
    }
}
