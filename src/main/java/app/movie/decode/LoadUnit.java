package app.movie.decode;

import buffer.ByteBufferChain;

import com.five_corp.ad.internal.movie.partialcache.Movie;
import com.five_corp.ad.internal.movie.partialcache.PartialCache;

import java.util.ArrayDeque;

/**
 * One movie being loaded into a partial cache. State 1 parses the header, state 2 extracts
 * samples, state 3 is stopped. The video and audio queues are shared with the player under their
 * locks.
 */
public final class LoadUnit {
    public int state = 1;
    public PartialCache cache;
    public final ByteBufferChain buffer = new ByteBufferChain();
    public final Movie movie;
    public boolean hasAudio;
    public final Object videoLock = new Object();
    public final ArrayDeque<Sample> videoSamples = new ArrayDeque<>();
    public final Object audioLock = new Object();
    public final ArrayDeque<Sample> audioSamples = new ArrayDeque<>();

    public LoadUnit(PartialCache cache, Movie movie) {
        this.cache = cache;
        this.movie = movie;
    }
}
