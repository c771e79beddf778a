/*
 * Stand-in for the movie player's task (com.five_corp.ad.internal.movie) that hands it the
 * loaded movie's decoder formats; the player (the MoviePlayer stand-in) keeps them.
 */
package com.five_corp.ad.internal.movie;

import android.media.MediaFormat;

public final class SetFormatsTask implements Runnable {
    private final MoviePlayer player;
    private final MediaFormat videoFormat;
    private final MediaFormat audioFormat;

    public SetFormatsTask(MoviePlayer player, MediaFormat videoFormat, MediaFormat audioFormat) {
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
