package net.belvevo.sdk.rewardedad.internal.player;

import android.os.Handler;

import androidx.annotation.NonNull;

/**
 * Runs work on a handler's thread, now or after a delay, and cancels what is still pending.
 */
public class HandlerDispatcher {
    @NonNull
    private final Handler handler;

    public HandlerDispatcher(@NonNull final Handler handler) {
        this.handler = handler;
    }

    public void dispatch(@NonNull final Runnable runnable) {
        handler.post(runnable);
    }

    public void dispatchDelayed(@NonNull final Runnable runnable, final long delayMs) {
        handler.postDelayed(runnable, delayMs);
    }

    public void cancel(@NonNull final Runnable runnable) {
        handler.removeCallbacks(runnable);
    }
}
