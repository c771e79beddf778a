package com.five_corp.ad.internal.storage;

import android.os.Handler;

/** The storage reader that feeds a partial cache; it is controlled through tasks run on its handler {@code d}. */
public final class j_2 {
    public final Handler d;
    /** Whether the reader is reading. */
    public boolean c = true;

    public j_2(Handler d) {
        this.d = d;
    }

    /** Handles a control code: 1 stops reading. */
    public void a(int code) {
        if (code == 1) {
            this.c = false;
        }
    }
}
