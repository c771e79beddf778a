/*
 * Stand-in for the ad SDK's movie player (com.five_corp.ad.internal.movie), which decodes and
 * renders what the movie loader feeds it. A renderer is not rebuilt: this one runs the loader's
 * tasks on its thread and keeps what it is handed (the formats, the samples-waiting signals and
 * the error).
 */
package com.five_corp.ad.internal.movie;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import common.ErrorInfo;

public class MoviePlayer {
    private final Handler handler;
    public MediaFormat videoFormat;
    public MediaFormat audioFormat;
    /** How often the loader said video / audio samples are waiting in an empty queue. */
    public int videoSamplesWaiting;
    public int audioSamplesWaiting;
    public ErrorInfo error;

    public MoviePlayer(Looper looper) {
        this.handler = new Handler(looper);
    }

    /** Runs the task on the player's thread. */
    public void post(Runnable task) {
        handler.post(task);
    }

    /** The loader stopped with this error. */
    public void onError(ErrorInfo error) {
        post(() -> this.error = error);
    }
}
