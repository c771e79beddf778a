package app.movie.decode;

import android.media.MediaFormat;

/** The movie's duration and track formats, with the decoder formats built from them. */
public class TrackFormats {
    public int durationMs;
    public VideoTrackFormat videoFormat;
    public MediaFormat videoMediaFormat;
    public AudioTrackFormat audioFormat;
    public MediaFormat audioMediaFormat;
}
