package app.movie.decode;

import java.util.List;

/** The video and audio samples taken from the buffer in one pass. */
public final class SampleLists {
    public final List<Sample> video;
    public final List<Sample> audio;

    public SampleLists(List<Sample> video, List<Sample> audio) {
        this.video = video;
        this.audio = audio;
    }
}
