package com.five_corp.ad.internal.movie.partialcache;

import com.five_corp.ad.internal.storage.StorageReader;

/** The partial cache: {@code loading} while loading, {@code storage} the storage feeding it, both guarded by {@code lock}. */
public final class PartialCache implements MovieCache {
    public final Object lock = new Object();
    public boolean loading = true;
    public StorageReader storage;

    public PartialCache(StorageReader storage) {
        this.storage = storage;
    }
}
