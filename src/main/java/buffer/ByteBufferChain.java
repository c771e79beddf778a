package buffer;

import common.ErrorCode;
import common.ErrorInfo;

import java.util.ArrayDeque;

/**
 * The loaded bytes of one file as a chain of appended chunks. {@code position} and {@code limit}
 * are file offsets: reads start at {@code position}, and {@code limit} is just past the last
 * appended byte.
 */
public final class ByteBufferChain {
    public final ArrayDeque<Chunk> chunks = new ArrayDeque<>();
    public int position;
    public int limit;

    /** The bytes {@code data[offsetInData, offsetInData + size)}, which hold file bytes from {@code fileStart}. */
    public static final class Chunk {
        public final int offsetInData;
        public final int size;
        public final int fileStart;
        public final byte[] data;

        public Chunk(int offsetInData, int size, int fileStart, byte[] data) {
            this.offsetInData = offsetInData;
            this.size = size;
            this.fileStart = fileStart;
            this.data = data;
        }
    }

    /** A range of bytes read from the chain, starting at {@code bytes[offset]}. */
    public static final class Slice {
        public final byte[] bytes;
        public final int offset;

        public Slice(byte[] bytes, int offset) {
            this.bytes = bytes;
            this.offset = offset;
        }
    }

    /** Reads a big-endian 32-bit value; the caller makes sure 4 bytes are buffered. */
    public int readInt() {
        final byte[] b = new byte[4];
        readFully(b);
        return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
    }

    /** Reads a big-endian 64-bit value; the caller makes sure 8 bytes are buffered. */
    public long readLong() {
        final long high = readInt() & 0xffffffffL;
        return high << 32 | (readInt() & 0xffffffffL);
    }

    public void readFully(byte[] dst) {
        copy(position, dst, dst.length);
        position += dst.length;
    }

    public Result seek(int offset) {
        if (offset < start() || offset > limit) {
            return Results.failure(error(ErrorCode.BYTE_BUFFER_CHAIN_SEEK_OUT_OF_RANGE, offset, 0));
        }
        position = offset;
        return Results.success();
    }

    /** Reads {@code size} bytes at position: the chunk's own array when they lie in one chunk, else a copy. */
    public Result read(int size) {
        if (size < 0 || position < start() || position > limit - size) {
            return Result.ofError(error(ErrorCode.BYTE_BUFFER_CHAIN_READ_OUT_OF_RANGE, position, size));
        }
        Slice slice = null;
        for (Chunk chunk : chunks) {
            if (position >= chunk.fileStart && position + size <= chunk.fileStart + chunk.size) {
                slice = new Slice(chunk.data, chunk.offsetInData + position - chunk.fileStart);
                break;
            }
        }
        if (slice == null) {
            final byte[] copy = new byte[size];
            copy(position, copy, size);
            slice = new Slice(copy, 0);
        }
        position += size;
        return Result.ofValue(slice);
    }

    private int start() {
        return chunks.isEmpty() ? limit : chunks.peekFirst().fileStart;
    }

    private void copy(int from, byte[] dst, int length) {
        if (from < start() || from > limit - length) {
            throw new IndexOutOfBoundsException(
                    String.format("offset: %d, size: %d, buffered: %d to %d", from, length, start(), limit));
        }
        int done = 0;
        for (Chunk chunk : chunks) {
            final int chunkEnd = chunk.fileStart + chunk.size;
            if (done == length) {
                break;
            }
            if (from + done >= chunkEnd) {
                continue;
            }
            final int n = Math.min(length - done, chunkEnd - from - done);
            System.arraycopy(chunk.data, chunk.offsetInData + from + done - chunk.fileStart, dst, done, n);
            done += n;
        }
    }

    private ErrorInfo error(ErrorCode code, int offset, int size) {
        return new ErrorInfo(code,
                String.format("mPosition: %d, mLimit: %d, offset: %d, size: %d", position, limit, offset, size),
                null,
                null);
    }
}
