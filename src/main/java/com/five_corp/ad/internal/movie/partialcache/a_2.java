package com.five_corp.ad.internal.movie.partialcache;

import com.five_corp.ad.internal.storage.j_2;

/** The partial cache: {@code f} while loading, {@code e} the storage feeding it, both guarded by {@code a}. */
public final class a_2 implements d_2 {
    public final Object a = new Object();
    public boolean f = true;
    public j_2 e;

    public a_2(j_2 e) {
        this.e = e;
    }
}
