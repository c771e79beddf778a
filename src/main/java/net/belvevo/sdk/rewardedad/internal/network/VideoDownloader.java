/*
 * Downloads a video from a URL into a local cache off the main thread and reports the cached file,
 * or a failure, to a caller's listener. execute() builds a CacheService and a VideoDownloadTask,
 * then runs the task on AsyncTask's thread pool. The task first checks the cache and only touches
 * the network on a miss. Its Result is routed to onSuccess or onFailure on the main thread. One
 * task is tracked at a time so cancel() can stop it.
 */
package net.belvevo.sdk.rewardedad.internal.network;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executor;

import net.belvevo.internal.network.HttpClient;
import net.belvevo.sdk.rewardedad.internal.io.CacheService;
import net.belvevo.sdk.rewardedad.internal.logger.ConsoleLogger;

public class VideoDownloader {
    /**
     * Upper bound on the response's declared length, in bytes: 25 × 1024 × 1024 = 26,214,400.
     */
    private static final int MAX_VIDEO_SIZE = 25 * 1024 * 1024;

    @NonNull
    private final ConsoleLogger logger;

    @Nullable
    private VideoDownloadTask mDownloadTask;

    public VideoDownloader(@NonNull final ConsoleLogger logger) {
        this.logger = logger;
    }

    /**
     * AsyncTask skips onPostExecute for a cancelled task, so the listener of a cancelled download
     * hears nothing.
     */
    public void cancel() {
        if (mDownloadTask != null) {
            mDownloadTask.cancel(true);
            mDownloadTask = null;
        }
    }

    public void execute(@NonNull final Context context, final URL videoFilePath, final Listener listener) {
        // A new CacheService is built per call. The task initializes it on the background thread
        // if needed.
        final CacheService cacheService = new CacheService(context);

        if (videoFilePath == null) {
            listener.onFailure(new VideoDownloaderException(VideoDownloaderException.Error.INVALID_URL));
            return;
        }

        // The wrapping listener clears mDownloadTask, while it still holds this download, before
        // forwarding, so a later cancel() on a finished download does nothing.
        this.mDownloadTask = new VideoDownloadTask(cacheService, logger, new Listener() {
            @Override
            public void onSuccess(final File file) {
                // The identity check ensures an older task finishing cannot clear a newer task
                // started by a later execute() call.
                if (mDownloadTask != null && mDownloadTask.mListener == this) {
                    mDownloadTask = null;
                }
                listener.onSuccess(file);
            }

            @Override
            public void onFailure(final Exception e) {
                if (mDownloadTask != null && mDownloadTask.mListener == this) {
                    mDownloadTask = null;
                }
                listener.onFailure(e);
            }
        });
        // THREAD_POOL_EXECUTOR lets downloads run in parallel rather than on AsyncTask's serial
        // default executor.
        VideoDownloadTask.execute(mDownloadTask, AsyncTask.THREAD_POOL_EXECUTOR, videoFilePath);
    }

    public interface Listener {
        void onSuccess(final File file);

        void onFailure(final Exception e);
    }

    /**
     * Carries a reason code for failures that this class detects itself. The constructor is
     * private, so only this class creates these exceptions.
     */
    public static class VideoDownloaderException extends Exception {
        private final Error mError;

        private VideoDownloaderException(final Error error) {
            mError = error;
        }

        public Error getError() {
            return mError;
        }

        enum Error {
            INVALID_URL,
            INVALID_HTTP_STATUS,
            OVER_MAX_VIDEO_SIZE,
            CACHE_FAILURE,
        }
    }

    static class VideoDownloadTask extends AsyncTask<String, Void, VideoDownloadTask.Result> {
        private final static String TAG = "VideoDownloadTask";

        private final CacheService mCacheService;
        private final Listener mListener;
        private final ConsoleLogger logger;

        public VideoDownloadTask(final CacheService cacheService, final ConsoleLogger logger, final Listener listener) {
            mCacheService = cacheService;
            mListener = listener;
            this.logger = logger;
        }

        static void execute(@NonNull final VideoDownloadTask task,@NonNull final Executor executor, @NonNull final URL videoFilePath) {
            task.executeOnExecutor(executor, videoFilePath.toString());
        }

        @Override
        protected Result doInBackground(final String... strings) {
            // Cache setup failure ends the task before any URL work is done.
            if (!mCacheService.isInitialized()) {
                final boolean ok = mCacheService.initialize();
                if (!ok) {
                    return new Result(null,
                            new VideoDownloaderException(VideoDownloaderException.Error.CACHE_FAILURE));
                }
            }

            URL url = null;
            try {
                url = new URL(strings[0]);
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }

            // A cache hit returns the stored file without opening a connection.
            if (mCacheService.getCacheFileWithTouch(url.toString()) != null) {
                logger.prod().d(TAG,"URL has already been cached.");
                return new Result(mCacheService.getCacheFileWithTouch(url.toString()), null);
            }

            logger.prod().d(TAG,"URL not cached yet.");

            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection)url.openConnection();
                HttpClient.enchantUrlConnection(connection,null);
                final int statusCode = connection.getResponseCode();
                // Only 2xx codes pass. For example, 404 or 304 yields INVALID_HTTP_STATUS.
                if (statusCode < 200 || statusCode >= 300 ) {
                    return new Result(null,
                            new VideoDownloaderException(VideoDownloaderException.Error.INVALID_HTTP_STATUS));
                }
                // The length comes from the response header. When the header is absent,
                // getContentLength() returns -1, which passes this check.
                if (connection.getContentLength() > MAX_VIDEO_SIZE) {
                    return new Result(null,
                            new VideoDownloaderException(VideoDownloaderException.Error.OVER_MAX_VIDEO_SIZE));
                }

                final InputStream is = new BufferedInputStream(connection.getInputStream());
                try {
                    // The body is stored under the URL string as the key, then read back by the
                    // same key, so the result is the cached file.
                    mCacheService.putToCache(url.toString(), is);
                    return new Result(mCacheService.getCacheFileWithTouch(url.toString()), null);
                } finally {
                    is.close();
                }
            } catch (final Exception exception) {
                return new Result(null, exception);
            } finally {
                // Runs after the inner finally has closed the stream, on every path including the
                // early returns above.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(final Result result) {
            // Runs on the main thread. The presence of a file alone decides success, and otherwise
            // the stored exception is passed on.
            if (result.getCacheFile() != null) {
                mListener.onSuccess(result.getCacheFile());
            } else {
                mListener.onFailure(result.getException());
            }
        }

        /**
         * Carries either a cache file or an exception from the background thread to onPostExecute.
         */
        static class Result {
            @Nullable
            private final File mCacheFilePath;
            @Nullable
            private final Exception mException;

            Result(@Nullable final File cacheFilePath, @Nullable final Exception exception) {
                mCacheFilePath = cacheFilePath;
                mException = exception;
            }

            @Nullable
            File getCacheFile() {
                return mCacheFilePath;
            }

            @Nullable
            Exception getException() {
                return mException;
            }
        }
    }
}
