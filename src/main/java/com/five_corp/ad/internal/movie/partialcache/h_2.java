package com.five_corp.ad.internal.movie.partialcache;

import buffer.ByteBufferChain;
import buffer.Result;

import logging.Logger;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.Supplier;

/**
 * The MP4 box model and its parser. {@link #a} maps each box class to its four-character type;
 * {@link #a(ByteBufferChain, long, byte[], byte[], int, Logger)} parses one whole box.
 */
public final class h_2 {
    /** Box class to its four-character type. */
    public static final HashMap<Class<? extends u_2>, byte[]> a = new HashMap<>();
    private static final HashMap<String, Supplier<u_2>> FACTORIES = new HashMap<>();

    static {
        register(y_2.class, "moov", y_2::new);
        register(Q_2.class, "mvhd", Q_2::new);
        register(t_2.class, "trak", t_2::new);
        register(j_2.class, "mdia", j_2::new);
        register(p.class, "mdhd", p::new);
        register(o0_2.class, "hdlr", o0_2::new);
        register(s_2.class, "minf", s_2::new);
        register(l0_2.class, "stbl", l0_2::new);
        register(e0_2.class, "stsd", e0_2::new);
        register(l_2.class, "avc1", l_2::new);
        register(o_2.class, "avcC", o_2::new);
        register(g.class, "mp4a", g::new);
        register(d0_2.class, "esds", d0_2::new);
        register(w_2.class, "stts", w_2::new);
        register(f0_2.class, "ctts", f0_2::new);
        register(x_2.class, "stsz", x_2::new);
        register(z_2.class, "stsc", z_2::new);
        register(a0_2.class, "stco", a0_2::new);
        register(b0_2.class, "co64", b0_2::new);
        register(c0_2.class, "stss", c0_2::new);
    }

    private h_2() {
    }

    private static void register(Class<? extends u_2> boxClass, String type, Supplier<u_2> factory) {
        a.put(boxClass, type.getBytes(StandardCharsets.ISO_8859_1));
        FACTORIES.put(type, factory);
    }

    /**
     * Parses the box whose header has just been read: its body is the next {@code size -
     * headerLength} bytes of the input, which must be buffered. On success the input is left at
     * the end of the box, on failure where it was.
     */
    public static u_2 a(ByteBufferChain input, long size, byte[] type, byte[] extendedType, int headerLength,
            Logger logger) throws r0_2 {
        final String name = new String(type, StandardCharsets.ISO_8859_1);
        final long bodyLength = size - headerLength;
        if (bodyLength < 0 || bodyLength > Integer.MAX_VALUE) {
            throw new r0_2("box " + name + ": size " + size + " with a header of " + headerLength);
        }
        final int start = input.position;
        final Result body = input.read((int) bodyLength);
        if (!body.ok) {
            throw new r0_2("box " + name + ": " + body.error.message);
        }
        final ByteBufferChain.Slice slice = (ByteBufferChain.Slice) body.value;
        try {
            return parse(name, ByteBuffer.wrap(slice.bytes, slice.offset, (int) bodyLength), logger);
        } catch (r0_2 e) {
            input.seek(start);
            throw e;
        } catch (BufferUnderflowException e) {
            input.seek(start);
            throw new r0_2("box " + name + " is truncated");
        }
    }

    /** Builds the box of that type from its body (position to limit); unknown boxes are skipped. */
    private static u_2 parse(String type, ByteBuffer body, Logger logger) throws r0_2 {
        final Supplier<u_2> factory = FACTORIES.get(type);
        final u_2 box = factory == null ? new u_2() : factory.get();
        box.read(body, logger);
        return box;
    }

    /** Skips a full box's version and flags and returns the version. */
    private static int version(ByteBuffer body) {
        final int version = body.get() & 0xff;
        skip(body, 3);
        return version;
    }

    private static void skip(ByteBuffer body, int count) {
        if (count > body.remaining()) {
            throw new BufferUnderflowException();
        }
        body.position(body.position() + count);
    }

    /** Reads a table's entry count, which must fit in the rest of the body. */
    private static int count(ByteBuffer body, int entrySize) throws r0_2 {
        final long count = body.getInt() & 0xffffffffL;
        if (count * entrySize > body.remaining()) {
            throw new r0_2("table of " + count + " entries in " + body.remaining() + " bytes");
        }
        return (int) count;
    }

    /** Thrown when a box can't be parsed. */
    public static final class r0_2 extends Exception {
        public r0_2(String message) {
            super(message);
        }
    }

    /** Any box: its children {@code c}. A box of an unknown type is skipped and has none. */
    public static class u_2 {
        /** The type of a box that carries an extended (16-byte) type. */
        public static final byte[] e = "uuid".getBytes(StandardCharsets.ISO_8859_1);
        public final ArrayList<u_2> c = new ArrayList<>();

        void read(ByteBuffer body, Logger logger) throws r0_2 {
        }

        /** Parses the boxes that fill the rest of the body as children. */
        final void readChildren(ByteBuffer body, Logger logger) throws r0_2 {
            while (body.remaining() >= 8) {
                final int start = body.position();
                long size = body.getInt() & 0xffffffffL;
                final byte[] type = new byte[4];
                body.get(type);
                int headerLength = 8;
                if (size == 1) {
                    size = body.getLong();
                    headerLength = 16;
                } else if (size == 0) {
                    size = body.limit() - start;
                }
                if (Arrays.equals(type, e)) {
                    skip(body, 16);
                    headerLength += 16;
                }
                final String name = new String(type, StandardCharsets.ISO_8859_1);
                if (size < headerLength || size > body.limit() - start) {
                    throw new r0_2("box " + name + ": size " + size + " at " + start + " of " + body.limit());
                }
                final ByteBuffer child = body.duplicate();
                child.limit(start + (int) size);
                c.add(parse(name, child, logger));
                body.position(start + (int) size);
            }
        }
    }

    /** A box whose body is only child boxes. */
    static class v_2 extends u_2 {
        @Override
        void read(ByteBuffer body, Logger logger) throws r0_2 {
            readChildren(body, logger);
        }
    }

    /** moov */
    public static final class y_2 extends v_2 {
    }

    /** trak */
    public static final class t_2 extends v_2 {
    }

    /** mdia */
    public static final class j_2 extends v_2 {
    }

    /** minf */
    public static final class s_2 extends v_2 {
    }

    /** stbl */
    public static final class l0_2 extends v_2 {
    }

    /** mvhd: {@code h} the timescale, {@code i} the duration in it. */
    public static final class Q_2 extends u_2 {
        public long h;
        public long i;

        @Override
        void read(ByteBuffer body, Logger logger) {
            if (version(body) == 1) {
                skip(body, 16);
                h = body.getInt() & 0xffffffffL;
                i = body.getLong();
            } else {
                skip(body, 8);
                h = body.getInt() & 0xffffffffL;
                i = body.getInt() & 0xffffffffL;
            }
        }
    }

    /** mdhd: {@code h} the track's timescale. */
    public static final class p extends u_2 {
        public long h;

        @Override
        void read(ByteBuffer body, Logger logger) {
            skip(body, version(body) == 1 ? 16 : 8);
            h = body.getInt() & 0xffffffffL;
        }
    }

    /** hdlr: {@code h} the handler type ("vide", "soun", ...). */
    public static final class o0_2 extends u_2 {
        public final byte[] h = new byte[4];

        @Override
        void read(ByteBuffer body, Logger logger) {
            version(body);
            skip(body, 4);
            body.get(h);
        }
    }

    /** stsd: the sample entries as children. */
    public static final class e0_2 extends u_2 {
        @Override
        void read(ByteBuffer body, Logger logger) throws r0_2 {
            version(body);
            body.getInt();
            readChildren(body, logger);
        }
    }

    /** A visual sample entry: {@code f} width, {@code g} height, then child boxes. */
    public static class U_2 extends u_2 {
        public short f;
        public short g;

        @Override
        void read(ByteBuffer body, Logger logger) throws r0_2 {
            skip(body, 24);
            f = body.getShort();
            g = body.getShort();
            skip(body, 50);
            readChildren(body, logger);
        }
    }

    /** avc1 */
    public static final class l_2 extends U_2 {
    }

    /** avcC: {@code f} profile, {@code g} level, {@code i} the SPS and {@code j} the PPS units. */
    public static final class o_2 extends u_2 {
        public int f;
        public int g;
        public byte[][] i;
        public byte[][] j;

        @Override
        void read(ByteBuffer body, Logger logger) {
            body.get();
            f = body.get() & 0xff;
            body.get();
            g = body.get() & 0xff;
            body.get();
            i = parameterSets(body, body.get() & 0x1f);
            j = parameterSets(body, body.get() & 0xff);
        }

        private static byte[][] parameterSets(ByteBuffer body, int count) {
            final byte[][] sets = new byte[count][];
            for (int n = 0; n < count; n++) {
                sets[n] = new byte[body.getShort() & 0xffff];
                body.get(sets[n]);
            }
            return sets;
        }
    }

    /** An audio sample entry: {@code f} channel count, {@code g} sample rate, then child boxes. */
    public static class r_2 extends u_2 {
        public short f;
        public int g;

        @Override
        void read(ByteBuffer body, Logger logger) throws r0_2 {
            skip(body, 16);
            f = body.getShort();
            skip(body, 6);
            g = body.getInt() >>> 16;
            readChildren(body, logger);
        }
    }

    /** mp4a */
    public static final class g extends r_2 {
    }

    /** esds: {@code h} its ES descriptor. */
    public static final class d0_2 extends u_2 {
        public c_2 h;

        @Override
        void read(ByteBuffer body, Logger logger) throws r0_2 {
            version(body);
            h = descriptor(body);
        }

        /** Reads one descriptor (tag, size, body) with its sub-descriptors. */
        private static c_2 descriptor(ByteBuffer in) throws r0_2 {
            final int tag = in.get() & 0xff;
            int size = 0;
            for (int n = 0; n < 4; n++) {
                final int b = in.get() & 0xff;
                size = size << 7 | b & 0x7f;
                if ((b & 0x80) == 0) {
                    break;
                }
            }
            if (size > in.remaining()) {
                throw new r0_2("descriptor " + tag + ": size " + size + " in " + in.remaining() + " bytes");
            }
            final ByteBuffer body = in.duplicate();
            body.limit(in.position() + size);
            in.position(in.position() + size);
            final c_2 descriptor;
            if (tag == 3) {
                descriptor = new c_2();
                body.getShort();
                final int flags = body.get() & 0xff;
                skip(body, ((flags & 0x80) != 0 ? 2 : 0) + ((flags & 0x20) != 0 ? 2 : 0));
                if ((flags & 0x40) != 0) {
                    skip(body, body.get() & 0xff);
                }
            } else if (tag == 4) {
                descriptor = new a_2();
                skip(body, 13);
            } else if (tag == 5) {
                final b_2 info = new b_2();
                info.b = new byte[size];
                body.get(info.b);
                return info;
            } else {
                return new c_2();
            }
            while (body.hasRemaining()) {
                descriptor.a.add(descriptor(body));
            }
            return descriptor;
        }

        /** A descriptor: {@code a} its sub-descriptors. */
        public static class c_2 {
            public final ArrayList<c_2> a = new ArrayList<>();
        }

        /** DecoderConfigDescriptor */
        public static final class a_2 extends c_2 {
        }

        /** DecoderSpecificInfo: {@code b} its bytes. */
        public static final class b_2 extends c_2 {
            public byte[] b;
        }
    }

    /** stts: {@code f} sample counts, {@code g} the time delta of each run. */
    public static final class w_2 extends u_2 {
        public int[] f;
        public int[] g;

        @Override
        void read(ByteBuffer body, Logger logger) throws r0_2 {
            version(body);
            final int count = count(body, 8);
            f = new int[count];
            g = new int[count];
            for (int n = 0; n < count; n++) {
                f[n] = body.getInt();
                g[n] = body.getInt();
            }
        }
    }

    /** ctts: {@code f} sample counts, {@code g} the composition offset of each run (signed in version 1). */
    public static final class f0_2 extends u_2 {
        public int[] f;
        public long[] g;

        @Override
        void read(ByteBuffer body, Logger logger) throws r0_2 {
            final int version = version(body);
            final int count = count(body, 8);
            f = new int[count];
            g = new long[count];
            for (int n = 0; n < count; n++) {
                f[n] = body.getInt();
                g[n] = version == 1 ? body.getInt() : body.getInt() & 0xffffffffL;
            }
        }
    }

    /** stsz: {@code f} the size of each sample. */
    public static final class x_2 extends u_2 {
        public int[] f;

        @Override
        void read(ByteBuffer body, Logger logger) throws r0_2 {
            version(body);
            final int sampleSize = body.getInt();
            if (sampleSize != 0) {
                final int count = body.getInt();
                if (count < 0) {
                    throw new r0_2("table of " + (count & 0xffffffffL) + " samples");
                }
                f = new int[count];
                Arrays.fill(f, sampleSize);
                return;
            }
            f = new int[count(body, 4)];
            for (int n = 0; n < f.length; n++) {
                f[n] = body.getInt();
            }
        }
    }

    /** stsc: from chunk {@code f[n]} (1-based) on, {@code g[n]} samples per chunk. */
    public static final class z_2 extends u_2 {
        public int[] f;
        public int[] g;

        @Override
        void read(ByteBuffer body, Logger logger) throws r0_2 {
            version(body);
            final int count = count(body, 12);
            f = new int[count];
            g = new int[count];
            for (int n = 0; n < count; n++) {
                f[n] = body.getInt();
                g[n] = body.getInt();
                body.getInt();
            }
        }
    }

    /** stco: {@code f} the file offset of each chunk. */
    public static final class a0_2 extends u_2 {
        public long[] f;

        @Override
        void read(ByteBuffer body, Logger logger) throws r0_2 {
            version(body);
            f = new long[count(body, 4)];
            for (int n = 0; n < f.length; n++) {
                f[n] = body.getInt() & 0xffffffffL;
            }
        }
    }

    /** co64: {@code f} the file offset of each chunk. */
    public static final class b0_2 extends u_2 {
        public long[] f;

        @Override
        void read(ByteBuffer body, Logger logger) throws r0_2 {
            version(body);
            f = new long[count(body, 8)];
            for (int n = 0; n < f.length; n++) {
                f[n] = body.getLong();
            }
        }
    }

    /** stss: {@code f} the sync samples' numbers (1-based, ascending). */
    public static final class c0_2 extends u_2 {
        public int[] f;

        @Override
        void read(ByteBuffer body, Logger logger) throws r0_2 {
            version(body);
            f = new int[count(body, 4)];
            for (int n = 0; n < f.length; n++) {
                f[n] = body.getInt();
            }
        }
    }

    /**
     * Reads box headers from the chain one field at a time: {@code b} the step (1-based), {@code c}
     * the moov once parsed, {@code d} the box size, {@code e} its type, {@code f} its extended
     * type, {@code g} the header bytes read so far.
     */
    public static final class B_2 {
        public final ByteBufferChain a;
        public int b = 1;
        public y_2 c;
        public long d;
        public final byte[] e = new byte[4];
        public final byte[] f = new byte[16];
        public long g;
        public final Logger h;

        public B_2(ByteBufferChain a, Logger h) {
            this.a = a;
            this.h = h;
        }
    }
}
