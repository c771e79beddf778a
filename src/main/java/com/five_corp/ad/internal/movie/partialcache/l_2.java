package com.five_corp.ad.internal.movie.partialcache;

import app.movie.decode.LoadUnit;

import common.ErrorInfo;

/** The movie loader: {@code e} the movie player it feeds, {@code h} the unit holding the shared sample queues. */
public final class l_2 {
    public final com.five_corp.ad.internal.movie.k_2 e;
    public final LoadUnit h;

    public l_2(com.five_corp.ad.internal.movie.k_2 e, LoadUnit h) {
        this.e = e;
        this.h = h;
    }

    /** Stops the unit and reports the error to the movie player. */
    public void b(LoadUnit unit, ErrorInfo error) {
        unit.state = 3;
        this.e.a(error);
    }
}
