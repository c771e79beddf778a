package com.five_corp.ad.internal.storage;

import android.os.Handler;

/** The storage reader that feeds a partial cache; it is controlled through tasks run on its {@code handler}. */
public final class StorageReader {
    public final Handler handler;
    /** Whether the reader is reading. */
    public boolean reading = true;

    public StorageReader(Handler handler) {
        this.handler = handler;
    }

    /** Handles a control code: 1 stops reading. */
    public void control(int code) {
        if (code == 1) {
            this.reading = false;
        }
    }
}
