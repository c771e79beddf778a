package app.movie.decode;

import java.nio.ByteBuffer;

/** An AVC video track: its size, SPS (csd0) and PPS (csd1) with start codes, profile and level. */
public final class VideoTrackFormat {
    public final short width;
    public final short height;
    public final ByteBuffer csd0;
    public final ByteBuffer csd1;
    public final int profile;
    public final int level;

    public VideoTrackFormat(short width, short height, ByteBuffer csd0, ByteBuffer csd1, int profile, int level) {
        this.width = width;
        this.height = height;
        this.csd0 = csd0;
        this.csd1 = csd1;
        this.profile = profile;
        this.level = level;
    }
}
