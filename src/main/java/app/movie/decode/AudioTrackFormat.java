package app.movie.decode;

import java.nio.ByteBuffer;

/** An AAC audio track: its decoder-specific info (csd0), sample rate and channel count. */
public final class AudioTrackFormat {
    public final ByteBuffer csd0;
    public final int sampleRate;
    public final short channelCount;

    public AudioTrackFormat(ByteBuffer csd0, int sampleRate, short channelCount) {
        this.csd0 = csd0;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }
}
