/*
 * Stand-in for the movie player's task (com.five_corp.ad.internal.movie.g) that hands it the
 * loaded movie's decoder formats; the player (the k_2 stand-in) keeps them.
 */
package com.five_corp.ad.internal.movie;

import android.media.MediaFormat;

public final class g implements Runnable {
    private final k_2 player;
    private final MediaFormat videoFormat;
    private final MediaFormat audioFormat;

    public g(k_2 player, MediaFormat videoFormat, MediaFormat audioFormat) {
        this.player = player;
        this.videoFormat = videoFormat;
        this.audioFormat = audioFormat;
    }

    @Override
    public void run() {
        player.videoFormat = videoFormat;
        player.audioFormat = audioFormat;
    }
}
