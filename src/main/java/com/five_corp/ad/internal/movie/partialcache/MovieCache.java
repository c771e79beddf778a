package com.five_corp.ad.internal.movie.partialcache;

/** A cache that movie bytes are loaded into. */
public interface MovieCache {
}
