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
 * The MP4 box model and its parser. {@link #TYPES} maps each box class to its four-character type;
 * {@link #readBox(ByteBufferChain, long, byte[], byte[], int, Logger)} parses one whole box.
 */
public final class BoxParser {
    /** Box class to its four-character type. */
    public static final HashMap<Class<? extends Box>, byte[]> TYPES = new HashMap<>();
    private static final HashMap<String, Supplier<Box>> FACTORIES = new HashMap<>();

    static {
        register(MoovBox.class, "moov", MoovBox::new);
        register(MvhdBox.class, "mvhd", MvhdBox::new);
        register(TrakBox.class, "trak", TrakBox::new);
        register(MdiaBox.class, "mdia", MdiaBox::new);
        register(MdhdBox.class, "mdhd", MdhdBox::new);
        register(HdlrBox.class, "hdlr", HdlrBox::new);
        register(MinfBox.class, "minf", MinfBox::new);
        register(StblBox.class, "stbl", StblBox::new);
        register(StsdBox.class, "stsd", StsdBox::new);
        register(Avc1Box.class, "avc1", Avc1Box::new);
        register(AvcCBox.class, "avcC", AvcCBox::new);
        register(Mp4aBox.class, "mp4a", Mp4aBox::new);
        register(EsdsBox.class, "esds", EsdsBox::new);
        register(SttsBox.class, "stts", SttsBox::new);
        register(CttsBox.class, "ctts", CttsBox::new);
        register(StszBox.class, "stsz", StszBox::new);
        register(StscBox.class, "stsc", StscBox::new);
        register(StcoBox.class, "stco", StcoBox::new);
        register(Co64Box.class, "co64", Co64Box::new);
        register(StssBox.class, "stss", StssBox::new);
    }

    private BoxParser() {
    }

    private static void register(Class<? extends Box> boxClass, String type, Supplier<Box> factory) {
        TYPES.put(boxClass, type.getBytes(StandardCharsets.ISO_8859_1));
        FACTORIES.put(type, factory);
    }

    /**
     * Parses the box whose header has just been read: its body is the next {@code size -
     * headerLength} bytes of the input, which must be buffered. On success the input is left at
     * the end of the box, on failure where it was.
     */
    public static Box readBox(ByteBufferChain input, long size, byte[] type, byte[] extendedType, int headerLength,
            Logger logger) throws ParseException {
        final String name = new String(type, StandardCharsets.ISO_8859_1);
        final long bodyLength = size - headerLength;
        if (bodyLength < 0 || bodyLength > Integer.MAX_VALUE) {
            throw new ParseException("box " + name + ": size " + size + " with a header of " + headerLength);
        }
        final int start = input.position;
        final Result body = input.read((int) bodyLength);
        if (!body.ok) {
            throw new ParseException("box " + name + ": " + body.error.message);
        }
        final ByteBufferChain.Slice slice = (ByteBufferChain.Slice) body.value;
        try {
            return parse(name, ByteBuffer.wrap(slice.bytes, slice.offset, (int) bodyLength), logger);
        } catch (ParseException e) {
            input.seek(start);
            throw e;
        } catch (BufferUnderflowException e) {
            input.seek(start);
            throw new ParseException("box " + name + " is truncated");
        }
    }

    /** Builds the box of that type from its body (position to limit); unknown boxes are skipped. */
    private static Box parse(String type, ByteBuffer body, Logger logger) throws ParseException {
        final Supplier<Box> factory = FACTORIES.get(type);
        final Box box = factory == null ? new Box() : factory.get();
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
    private static int count(ByteBuffer body, int entrySize) throws ParseException {
        final long count = body.getInt() & 0xffffffffL;
        if (count * entrySize > body.remaining()) {
            throw new ParseException("table of " + count + " entries in " + body.remaining() + " bytes");
        }
        return (int) count;
    }

    /** Thrown when a box can't be parsed. */
    public static final class ParseException extends Exception {
        public ParseException(String message) {
            super(message);
        }
    }

    /** Any box and its children. A box of an unknown type is skipped and has none. */
    public static class Box {
        /** The type of a box that carries an extended (16-byte) type. */
        public static final byte[] UUID = "uuid".getBytes(StandardCharsets.ISO_8859_1);
        public final ArrayList<Box> children = new ArrayList<>();

        void read(ByteBuffer body, Logger logger) throws ParseException {
        }

        /** Parses the boxes that fill the rest of the body as children. */
        final void readChildren(ByteBuffer body, Logger logger) throws ParseException {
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
                if (Arrays.equals(type, UUID)) {
                    skip(body, 16);
                    headerLength += 16;
                }
                final String name = new String(type, StandardCharsets.ISO_8859_1);
                if (size < headerLength || size > body.limit() - start) {
                    throw new ParseException("box " + name + ": size " + size + " at " + start + " of " + body.limit());
                }
                final ByteBuffer child = body.duplicate();
                child.limit(start + (int) size);
                children.add(parse(name, child, logger));
                body.position(start + (int) size);
            }
        }
    }

    /** A box whose body is only child boxes. */
    static class ContainerBox extends Box {
        @Override
        void read(ByteBuffer body, Logger logger) throws ParseException {
            readChildren(body, logger);
        }
    }

    /** moov */
    public static final class MoovBox extends ContainerBox {
    }

    /** trak */
    public static final class TrakBox extends ContainerBox {
    }

    /** mdia */
    public static final class MdiaBox extends ContainerBox {
    }

    /** minf */
    public static final class MinfBox extends ContainerBox {
    }

    /** stbl */
    public static final class StblBox extends ContainerBox {
    }

    /** mvhd: the timescale and the duration in it. */
    public static final class MvhdBox extends Box {
        public long timescale;
        public long duration;

        @Override
        void read(ByteBuffer body, Logger logger) {
            if (version(body) == 1) {
                skip(body, 16);
                timescale = body.getInt() & 0xffffffffL;
                duration = body.getLong();
            } else {
                skip(body, 8);
                timescale = body.getInt() & 0xffffffffL;
                duration = body.getInt() & 0xffffffffL;
            }
        }
    }

    /** mdhd: the track's timescale. */
    public static final class MdhdBox extends Box {
        public long timescale;

        @Override
        void read(ByteBuffer body, Logger logger) {
            skip(body, version(body) == 1 ? 16 : 8);
            timescale = body.getInt() & 0xffffffffL;
        }
    }

    /** hdlr: the handler type ("vide", "soun", ...). */
    public static final class HdlrBox extends Box {
        public final byte[] handlerType = new byte[4];

        @Override
        void read(ByteBuffer body, Logger logger) {
            version(body);
            skip(body, 4);
            body.get(handlerType);
        }
    }

    /** stsd: the sample entries as children. */
    public static final class StsdBox extends Box {
        @Override
        void read(ByteBuffer body, Logger logger) throws ParseException {
            version(body);
            body.getInt();
            readChildren(body, logger);
        }
    }

    /** A visual sample entry: width, height, then child boxes. */
    public static class VisualSampleEntry extends Box {
        public short width;
        public short height;

        @Override
        void read(ByteBuffer body, Logger logger) throws ParseException {
            skip(body, 24);
            width = body.getShort();
            height = body.getShort();
            skip(body, 50);
            readChildren(body, logger);
        }
    }

    /** avc1 */
    public static final class Avc1Box extends VisualSampleEntry {
    }

    /** avcC: profile, level, the SPS and the PPS units. */
    public static final class AvcCBox extends Box {
        public int profile;
        public int level;
        public byte[][] sps;
        public byte[][] pps;

        @Override
        void read(ByteBuffer body, Logger logger) {
            body.get();
            profile = body.get() & 0xff;
            body.get();
            level = body.get() & 0xff;
            body.get();
            sps = parameterSets(body, body.get() & 0x1f);
            pps = parameterSets(body, body.get() & 0xff);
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

    /** An audio sample entry: channel count, sample rate, then child boxes. */
    public static class AudioSampleEntry extends Box {
        public short channelCount;
        public int sampleRate;

        @Override
        void read(ByteBuffer body, Logger logger) throws ParseException {
            skip(body, 16);
            channelCount = body.getShort();
            skip(body, 6);
            sampleRate = body.getInt() >>> 16;
            readChildren(body, logger);
        }
    }

    /** mp4a */
    public static final class Mp4aBox extends AudioSampleEntry {
    }

    /** esds: its ES descriptor. */
    public static final class EsdsBox extends Box {
        public Descriptor esDescriptor;

        @Override
        void read(ByteBuffer body, Logger logger) throws ParseException {
            version(body);
            esDescriptor = descriptor(body);
        }

        /** Reads one descriptor (tag, size, body) with its sub-descriptors. */
        private static Descriptor descriptor(ByteBuffer in) throws ParseException {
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
                throw new ParseException("descriptor " + tag + ": size " + size + " in " + in.remaining() + " bytes");
            }
            final ByteBuffer body = in.duplicate();
            body.limit(in.position() + size);
            in.position(in.position() + size);
            final Descriptor descriptor;
            if (tag == 3) {
                descriptor = new Descriptor();
                body.getShort();
                final int flags = body.get() & 0xff;
                skip(body, ((flags & 0x80) != 0 ? 2 : 0) + ((flags & 0x20) != 0 ? 2 : 0));
                if ((flags & 0x40) != 0) {
                    skip(body, body.get() & 0xff);
                }
            } else if (tag == 4) {
                descriptor = new DecoderConfigDescriptor();
                skip(body, 13);
            } else if (tag == 5) {
                final DecoderSpecificInfo info = new DecoderSpecificInfo();
                info.bytes = new byte[size];
                body.get(info.bytes);
                return info;
            } else {
                return new Descriptor();
            }
            while (body.hasRemaining()) {
                descriptor.children.add(descriptor(body));
            }
            return descriptor;
        }

        /** A descriptor and its sub-descriptors. */
        public static class Descriptor {
            public final ArrayList<Descriptor> children = new ArrayList<>();
        }

        /** DecoderConfigDescriptor */
        public static final class DecoderConfigDescriptor extends Descriptor {
        }

        /** DecoderSpecificInfo and its bytes. */
        public static final class DecoderSpecificInfo extends Descriptor {
            public byte[] bytes;
        }
    }

    /** stts: sample counts and the time delta of each run. */
    public static final class SttsBox extends Box {
        public int[] sampleCounts;
        public int[] sampleDeltas;

        @Override
        void read(ByteBuffer body, Logger logger) throws ParseException {
            version(body);
            final int count = count(body, 8);
            sampleCounts = new int[count];
            sampleDeltas = new int[count];
            for (int n = 0; n < count; n++) {
                sampleCounts[n] = body.getInt();
                sampleDeltas[n] = body.getInt();
            }
        }
    }

    /** ctts: sample counts and the composition offset of each run (signed in version 1). */
    public static final class CttsBox extends Box {
        public int[] sampleCounts;
        public long[] sampleOffsets;

        @Override
        void read(ByteBuffer body, Logger logger) throws ParseException {
            final int version = version(body);
            final int count = count(body, 8);
            sampleCounts = new int[count];
            sampleOffsets = new long[count];
            for (int n = 0; n < count; n++) {
                sampleCounts[n] = body.getInt();
                sampleOffsets[n] = version == 1 ? body.getInt() : body.getInt() & 0xffffffffL;
            }
        }
    }

    /** stsz: the size of each sample. */
    public static final class StszBox extends Box {
        public int[] sampleSizes;

        @Override
        void read(ByteBuffer body, Logger logger) throws ParseException {
            version(body);
            final int sampleSize = body.getInt();
            if (sampleSize != 0) {
                final int count = body.getInt();
                if (count < 0) {
                    throw new ParseException("table of " + (count & 0xffffffffL) + " samples");
                }
                sampleSizes = new int[count];
                Arrays.fill(sampleSizes, sampleSize);
                return;
            }
            sampleSizes = new int[count(body, 4)];
            for (int n = 0; n < sampleSizes.length; n++) {
                sampleSizes[n] = body.getInt();
            }
        }
    }

    /** stsc: from chunk {@code firstChunks[n]} (1-based) on, {@code samplesPerChunk[n]} samples per chunk. */
    public static final class StscBox extends Box {
        public int[] firstChunks;
        public int[] samplesPerChunk;

        @Override
        void read(ByteBuffer body, Logger logger) throws ParseException {
            version(body);
            final int count = count(body, 12);
            firstChunks = new int[count];
            samplesPerChunk = new int[count];
            for (int n = 0; n < count; n++) {
                firstChunks[n] = body.getInt();
                samplesPerChunk[n] = body.getInt();
                body.getInt();
            }
        }
    }

    /** stco: the file offset of each chunk. */
    public static final class StcoBox extends Box {
        public long[] chunkOffsets;

        @Override
        void read(ByteBuffer body, Logger logger) throws ParseException {
            version(body);
            chunkOffsets = new long[count(body, 4)];
            for (int n = 0; n < chunkOffsets.length; n++) {
                chunkOffsets[n] = body.getInt() & 0xffffffffL;
            }
        }
    }

    /** co64: the file offset of each chunk. */
    public static final class Co64Box extends Box {
        public long[] chunkOffsets;

        @Override
        void read(ByteBuffer body, Logger logger) throws ParseException {
            version(body);
            chunkOffsets = new long[count(body, 8)];
            for (int n = 0; n < chunkOffsets.length; n++) {
                chunkOffsets[n] = body.getLong();
            }
        }
    }

    /** stss: the sync samples' numbers (1-based, ascending). */
    public static final class StssBox extends Box {
        public int[] syncSamples;

        @Override
        void read(ByteBuffer body, Logger logger) throws ParseException {
            version(body);
            syncSamples = new int[count(body, 4)];
            for (int n = 0; n < syncSamples.length; n++) {
                syncSamples[n] = body.getInt();
            }
        }
    }

    /**
     * Reads box headers from the chain one field at a time: the step (1-based), the moov once
     * parsed, the box size, its type, its extended type and the header bytes read so far.
     */
    public static final class BoxReader {
        public final ByteBufferChain input;
        public int step = 1;
        public MoovBox moov;
        public long size;
        public final byte[] type = new byte[4];
        public final byte[] extendedType = new byte[16];
        public long headerLength;
        public final Logger logger;

        public BoxReader(ByteBufferChain input, Logger logger) {
            this.input = input;
            this.logger = logger;
        }
    }
}
