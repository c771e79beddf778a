package net.belvevo.internal.network;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Prepares every HTTP connection the SDK opens in the same way.
 */
public class HttpClient {
    private static final int CONNECT_TIMEOUT_MS = 10 * 1000;
    private static final int READ_TIMEOUT_MS = 30 * 1000;
    private static final String USER_AGENT =
            "BelvevoSDK/1.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";

    private HttpClient() {
    }

    /**
     * Sets the timeouts and the SDK's User-Agent, then the extra request headers when given.
     * Must be called before the connection is used.
     */
    public static void enchantUrlConnection(
            @NonNull final HttpURLConnection connection, @Nullable final Map<String, String> extraHeaders) {
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestProperty("User-Agent", USER_AGENT);
        if (extraHeaders != null) {
            for (final Map.Entry<String, String> header : extraHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
    }
}
