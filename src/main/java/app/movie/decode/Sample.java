package app.movie.decode;

/** One sample: {@code bytes[offset, offset + size)}, its time in µs, its flags and whether it is the track's last. */
public final class Sample {
    public final byte[] bytes;
    public final int offset;
    public final int size;
    public final long timeUs;
    public final int flags;
    public final boolean last;

    public Sample(byte[] bytes, int offset, int size, long timeUs, int flags, boolean last) {
        this.bytes = bytes;
        this.offset = offset;
        this.size = size;
        this.timeUs = timeUs;
        this.flags = flags;
        this.last = last;
    }
}
