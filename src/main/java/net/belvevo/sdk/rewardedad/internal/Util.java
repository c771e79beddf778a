package net.belvevo.sdk.rewardedad.internal;

import androidx.annotation.Nullable;

import net.belvevo.sdk.rewardedad.internal.player.VastPlayer;

/**
 * SDK-wide settings.
 */
public final class Util {
    /**
     * When set, VastPlayer builds its ExoPlayer through this factory instead of the default builder.
     */
    @Nullable
    public static VastPlayer.IExoPlayerFactory exoPlayerFactory = null;

    private Util() {
    }
}
