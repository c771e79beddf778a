package com.five_corp.ad.internal.movie.partialcache;

import app.movie.decode.LoadUnit;

import com.five_corp.ad.internal.movie.MoviePlayer;

import common.ErrorInfo;

/** The movie loader: {@code player} the movie player it feeds, {@code queues} the unit holding the shared sample queues. */
public final class MovieLoader {
    public final MoviePlayer player;
    public final LoadUnit queues;

    public MovieLoader(MoviePlayer player, LoadUnit queues) {
        this.player = player;
        this.queues = queues;
    }

    /** Stops the unit and reports the error to the movie player. */
    public void fail(LoadUnit unit, ErrorInfo error) {
        unit.state = 3;
        this.player.onError(error);
    }
}
