/*
 * Plays a local video file for a VAST ad through ExoPlayer and turns player, load and progress
 * events into calls on a Listener. Expected order: construct, then load(), then wait for
 * vastPlayerBecameReady, then play() and pause(). release() may be called at any point. A private
 * State moves INITIALIZED → LOADED on the first ready, LOADED → ENDED at the end, and to RELEASED
 * on release or on any error. On the first ready, a VastProgressTracker is built from the player's
 * duration and the ad's offset events. It polls the position through a delegate and reports
 * quartiles, offsets and start back through progressListener. Playback and load errors release the
 * player before notifying the listener.
 */
package net.belvevo.sdk.rewardedad.internal.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.FileDataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.belvevo.sdk.rewardedad.internal.Util;
import net.belvevo.sdk.rewardedad.internal.logger.ConsoleLogger;
import net.belvevo.sdk.rewardedad.internal.vast.ErrorContainer;
import net.belvevo.sdk.rewardedad.internal.vast.VastAd;
import net.belvevo.sdk.rewardedad.internal.vast.models.VastHasOffsetTracking;

public class VastPlayer {
    private static final String TAG = "VastPlayer";

    @Nullable
    private VastProgressTracker progressTracker;

    @NonNull
    private final VastProgressTracker.Listener progressListener = new VastProgressTracker.Listener() {
        @Override
        public void videoViewStarted() {
            logger.prod().d(TAG, "videoViewStarted");
            listener.vastPlayerStarted();
        }

        @Override
        public void videoViewReachedProgressOffset(@NonNull final List<String> urls) {
            logger.prod().d(TAG, "videoViewReachedProgressOffset");
            listener.vastPlayerReachedProgressOffset(urls);
        }

        @Override
        public void videoViewReachedFirstQuartile() {
            logger.prod().d(TAG, "videoViewReachedFirstQuartile");
            listener.vastPlayerReachedFirstQuartile();
        }

        @Override
        public void videoViewReachedMidpoint() {
            logger.prod().d(TAG, "videoViewReachedMidpoint");
            listener.vastPlayerReachedMidpoint();
        }

        @Override
        public void videoViewReachedThirdQuartile() {
            logger.prod().d(TAG, "videoViewReachedThirdQuartile");
            listener.vastPlayerReachedThirdQuartile();
        }

        @Override
        public void videoViewReachedComplete() {
            logger.prod().d(TAG, "videoViewReachedComplete");
            listener.vastPlayerReachedComplete();
        }
    };

    @NonNull
    private final VastProgressTracker.VideoPlayer progressVideoPlayerDelegate = new VastProgressTracker.VideoPlayer() {
        @Override
        public long getCurrentPosition() {
            if (exoPlayer == null) {
                throw new IllegalStateException("Player already released");
            }
            return exoPlayer.getCurrentPosition();
        }
    };

    @NonNull
    private final PlayerView playerView;
    @NonNull
    private final Handler handler;
    @NonNull
    private final Listener listener;
    @NonNull
    private final VastAd vastAd;
    @NonNull
    private final ConsoleLogger logger;

    @NonNull
    private State state = State.INITIALIZED;

    /**
     * Each value maps to the volume passed to ExoPlayer. For example, ON_DUCK plays at 0.3, which
     * is 30% of full.
     */
    public enum SoundState {
        OFF(0.0f),
        ON_DUCK(0.3f),
        ON_FULL(1.0f);

        private final float volume;

        SoundState(final float volume) {
            this.volume = volume;
        }

        float getVolume() {
            return volume;
        }
    }

    private enum State {
        INITIALIZED,
        LOADED,
        ENDED,
        RELEASED
    }

    @Nullable
    private ExoPlayer exoPlayer;
    @Nullable
    private ProgressiveMediaSource mediaSource;

    private final Player.Listener eventListener = new Player.Listener() {
        @Override
        public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
            // Only READY and ENDED change state. Any value outside the four player states throws.
            switch (playbackState) {
                case Player.STATE_ENDED:
                    onEnded();
                    break;
                case Player.STATE_READY:
                    onReady();
                    break;
                case Player.STATE_BUFFERING:
                    logger.devel().d(TAG, "STATE_BUFFERING");
                    break;
                case Player.STATE_IDLE:
                    logger.devel().d(TAG, "STATE_IDLE");
                    break;
                default:
                    throw new IllegalStateException("Anomaly pattern detected!");

            }
        }

        @Override
        public void onTimelineChanged(
                @NonNull final Timeline timeline, @Player.TimelineChangeReason final int reason) {
            logger.prod()
                    .d(TAG,
                            String.format(Locale.ROOT, "Timeline and/or manifest changed by reason of %d", reason));
        }

        @Override
        public void onPlayerError(@NonNull final PlaybackException error) {
            // The player is released first, so no further events reach this object, and then the
            // error is reported with the ad's error tracking URLs.
            release();
            listener.vastPlayerErrorOccurred(new ErrorContainer(ErrorContainer.Code.VAST_ERROR_GENERAL_LINEAR_ERROR,
                    error.getMessage()), vastAd.errors);
        }
    };
    /**
     * Makes the first play() silent and every later play() report vastPlayerResumed. For example,
     * play, pause, play fires vastPlayerResumed once.
     */
    private boolean isFirstPlayFired = false;

    private final MediaSourceEventListener sourceListener = new MediaSourceEventListener() {
        // Only onLoadError acts. The other load callbacks are required by the interface and do
        // nothing.
        @Override
        public void onLoadStarted(
                final int windowIndex, final @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                final LoadEventInfo loadEventInfo, final MediaLoadData mediaLoadData) {
            // Unused...
        }

        @Override
        public void onLoadCompleted(
                final int windowIndex, final @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                final LoadEventInfo loadEventInfo, final MediaLoadData mediaLoadData) {
            // Unused...
        }

        @Override
        public void onLoadCanceled(
                final int windowIndex, final @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                final LoadEventInfo loadEventInfo, final MediaLoadData mediaLoadData) {
            // Unused...
        }

        @Override
        public void onLoadError(
                final int windowIndex, final @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                final LoadEventInfo loadEventInfo, final MediaLoadData mediaLoadData,
                final IOException error, final boolean wasCanceled) {
            // A load failure of the local file ends the player and is reported as a failure to
            // become ready, once: a retry's error may already be queued when the first arrives.
            if (state == State.RELEASED) {
                return;
            }
            release();
            listener.vastPlayerFailedReady(error);
        }

        @Override
        public void onUpstreamDiscarded(
                final int windowIndex, final MediaSource.MediaPeriodId mediaPeriodId,
                final MediaLoadData mediaLoadData) {
            // Unused...
        }

        @Override
        public void onDownstreamFormatChanged(
                final int windowIndex, final @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                final MediaLoadData mediaLoadData) {
            // Unused...
        }
    };

    public interface IExoPlayerFactory {
        @NonNull
        ExoPlayer newInstance(@NonNull final Context context);
    }

    /**
     * Callbacks arrive on the threads that ExoPlayer and the given handler use. Error and failure
     * callbacks come after the player is already released.
     */
    public interface Listener {
        void vastPlayerBecameReady();

        void vastPlayerEnded();

        void vastPlayerStarted();

        void vastPlayerResumed();

        void vastPlayerPaused();

        void vastPlayerReachedFirstQuartile();

        void vastPlayerReachedMidpoint();

        void vastPlayerReachedThirdQuartile();

        void vastPlayerReachedComplete();

        void vastPlayerReachedProgressOffset(List<String> urls);

        void vastPlayerFailedReady(Exception exception);

        void vastPlayerErrorOccurred(@NonNull ErrorContainer error, @NonNull List<String> tracking);
    }

    public VastPlayer(
            @NonNull final PlayerView playerView, @NonNull final Uri uri,
            @NonNull final Handler handler, @NonNull final Listener listener,
            @NonNull final VastAd vastAd, @NonNull final ConsoleLogger logger) {
        // Builds the player and media source but does not attach the source. That happens in
        // load().
        this.playerView = playerView;
        this.handler = handler;
        this.listener = listener;
        this.vastAd = vastAd;
        this.logger = logger;

        this.exoPlayer = configurePlayer(playerView.getContext());
        exoPlayer.addListener(eventListener);
        // The media loads in load() without playing. Playback starts only through play().
        exoPlayer.setPlayWhenReady(false);
        // Must follow configurePlayer, since setSoundState calls into exoPlayer.
        setSoundState(SoundState.ON_FULL);

        playerView.setPlayer(exoPlayer);

        // FileDataSource reads local files only, so uri must point to a file on the device.
        final ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(
                new FileDataSource.Factory(),
                new DefaultExtractorsFactory());
        mediaSource = factory.createMediaSource(MediaItem.fromUri(uri));
        // Media source events are delivered on the handler's thread.
        mediaSource.addEventListener(handler, sourceListener);
    }

    @NonNull
    private static ExoPlayer configurePlayer(@NonNull final Context context) {
        // A factory set in Util replaces the default builder when present.
        if (Util.exoPlayerFactory != null) {
            return Util.exoPlayerFactory.newInstance(context);
        }

        return new ExoPlayer.Builder(context)
                .setRenderersFactory(new DefaultRenderersFactory(context))
                .build();
    }

    private void configureProgressTracker() {
        // Built at the first ready, when getDuration() returns the loaded media's length.
        progressTracker = new VastProgressTracker(
                progressListener,
                progressVideoPlayerDelegate,
                new HandlerDispatcher(handler),
                exoPlayer.getDuration());

        // Offset events of the types "progress" and "timeSpentViewing" are merged into one list.
        // Null lists are skipped.
        final List<VastHasOffsetTracking> offsetEvents = createJoinedList(
                vastAd.getOffsetTrackingEventUris(
                        "progress"),
                vastAd.getOffsetTrackingEventUris(
                        "timeSpentViewing"));
        for (final VastHasOffsetTracking offsetEvent : offsetEvents) {
            // The offset is narrowed to int before being handed to the tracker.
            progressTracker.addCustomProgress(offsetEvent.offset.intValue(), offsetEvent.uri);
        }
    }

    /**
     * Concatenates the lists in argument order and skips nulls. For example, [a, b], null, [c]
     * gives [a, b, c].
     */
    private static <T> List<T> createJoinedList(@Nullable final List<T>... lists) {
        ArrayList<T> joinedList = new ArrayList<>();
        for (final List<T> list : lists) {
            if (list != null) {
                joinedList.addAll(list);
            }
        }
        return joinedList;
    }

    private void onEnded() {
        // A second end, or an end after release, is logged and ignored, so vastPlayerEnded fires
        // at most once.
        if (state != State.LOADED) {
            logger.prod()
                    .w(TAG,
                            String.format(Locale.ROOT,
                                    "end is not permitted, current state is %s", state));
            return;
        }

        state = State.ENDED;

        listener.vastPlayerEnded();
    }

    private void onReady() {
        // Later READY transitions, such as after rebuffering, are ignored, so setup and
        // vastPlayerBecameReady happen once.
        if (state != State.INITIALIZED) {
            return;
        }

        state = State.LOADED;

        // The tracker is built before the listener is notified, so a play() made inside
        // vastPlayerBecameReady finds it ready.
        configureProgressTracker();

        listener.vastPlayerBecameReady();
    }

    public long getCurrentTime() {
        // Returns 0 once the player has been released.
        if (exoPlayer == null) {
            return 0;
        }
        return exoPlayer.getCurrentPosition();
    }

    public boolean isEnded() {
        return state == State.ENDED;
    }

    public boolean isReleased() {
        return state == State.RELEASED;
    }

    /**
     * Attaches the media source and prepares the player, which starts loading the media; throws
     * once the player has been released.
     */
    public void load() {
        if (exoPlayer == null) {
            throw new IllegalStateException("Player already released");
        }
        exoPlayer.setMediaSource(mediaSource);
        exoPlayer.prepare();
    }

    public void pause() {
        // Refused outside LOADED, including after the video has ended or after release.
        if (state != State.LOADED) {
            logger.prod()
                    .w(TAG,
                            String.format(Locale.ROOT,
                                    "pause is not permitted, current state is %s", state));
            return;
        }

        if (exoPlayer == null) {
            throw new IllegalStateException("Player already released");
        }
        exoPlayer.setPlayWhenReady(false);
        // Stopping the tracker keeps progress and quartile events from firing while paused.
        progressTracker.stop();

        listener.vastPlayerPaused();
    }

    public void play() {
        if (state != State.LOADED) {
            logger.prod()
                    .w(TAG,
                            String.format(Locale.ROOT,
                                    "play is not permitted, current state is %s", state));
            return;
        }

        if (exoPlayer == null) {
            throw new IllegalStateException("Player already released");
        }

        // The tracker is started after playback is requested, and both are undone by pause().
        exoPlayer.setPlayWhenReady(true);
        progressTracker.start();

        if (isFirstPlayFired) {
            listener.vastPlayerResumed();
        } else {
            isFirstPlayFired = true;
        }
    }

    public void release() {
        // The state is set first so that a load error arriving afterwards is ignored. Each
        // resource is cleared after its release, so repeat calls skip it.
        state = State.RELEASED;
        if (progressTracker != null) {
            progressTracker.stop();
        }
        playerView.setPlayer(null);
        if (mediaSource != null) {
            mediaSource.removeEventListener(sourceListener);
            mediaSource = null;
        }
        if (exoPlayer != null) {
            // Listeners are detached before the player is released, so it no longer calls back
            // into this object.
            exoPlayer.removeListener(eventListener);
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    public void setSoundState(SoundState state) {
        // Sets the volume directly. It needs the player not yet released, because exoPlayer is
        // null afterwards.
        exoPlayer.setVolume(state.getVolume());
    }
}
