/*
 * Stand-in for the movie player's task (com.five_corp.ad.internal.movie) that tells it video
 * samples are waiting in the queue; the player (the MoviePlayer stand-in) counts the signal.
 */
package com.five_corp.ad.internal.movie;

public final class VideoSamplesWaitingTask implements Runnable {
    private final MoviePlayer player;

    public VideoSamplesWaitingTask(MoviePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.videoSamplesWaiting++;
    }
}
