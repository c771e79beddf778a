package net.belvevo.sdk.rewardedad.internal.io;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * A file cache in the app's cache folder. Each entry is one file named from the SHA-1 of its key.
 */
public class CacheService {
    private static final String CACHE_FOLDER = "belvevo_rewardedad";

    @NonNull
    private final Context context;

    @Nullable
    private File cacheDir;

    public CacheService(@NonNull final Context context) {
        this.context = context;
    }

    /**
     * Creates the cache folder when needed. Returns false when it can't be used.
     */
    public boolean initialize() {
        final File dir = new File(context.getCacheDir(), CACHE_FOLDER);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        if (!dir.canWrite()) {
            return false;
        }
        cacheDir = dir;
        return true;
    }

    public boolean isInitialized() {
        return cacheDir != null;
    }

    /**
     * Stores the stream under the key. The data goes to a temporary file first, so an interrupted
     * write leaves no entry behind.
     */
    public void putToCache(@NonNull final String key, @NonNull final InputStream inputStream) throws IOException {
        final File file = fileFor(key);
        if (file == null) {
            throw new IOException("Cache is not initialized");
        }
        final File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (final IOException e) {
            tmp.delete();
            throw e;
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Could not store cache file " + file);
        }
    }

    /**
     * Returns the cached file for the key with its last-modified time renewed, or null when none.
     */
    @Nullable
    public File getCacheFileWithTouch(@NonNull final String key) {
        final File file = fileFor(key);
        if (file == null || !file.isFile()) {
            return null;
        }
        file.setLastModified(System.currentTimeMillis());
        return file;
    }

    @Nullable
    private File fileFor(@NonNull final String key) {
        if (cacheDir == null) {
            return null;
        }
        return new File(cacheDir, sha1(key));
    }

    @NonNull
    private static String sha1(@NonNull final String key) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
            final StringBuilder sb = new StringBuilder(digest.length * 2);
            for (final byte b : digest) {
                sb.append(String.format(Locale.ROOT, "%02x", b));
            }
            return sb.toString();
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
