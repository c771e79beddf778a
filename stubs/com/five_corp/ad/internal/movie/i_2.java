/*
 * Stand-in for the movie player's task (com.five_corp.ad.internal.movie.i_2) that tells it video
 * samples are waiting in the queue; the player (the k_2 stand-in) counts the signal.
 */
package com.five_corp.ad.internal.movie;

public final class i_2 implements Runnable {
    private final k_2 player;

    public i_2(k_2 player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.videoSamplesWaiting++;
    }
}
