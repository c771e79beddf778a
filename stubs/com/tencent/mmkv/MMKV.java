// Stand-in for MMKV (com.tencent:mmkv). The served library's native core throws
// UnsatisfiedLinkError on the JVM; this one only sets up the root folder.
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;

public class MMKV {
    private MMKV() {
    }

    /** Sets up the root folder "mmkv" under the app's files dir and returns its path. */
    public static String initialize(Context context) {
        File dir = new File(context.getFilesDir(), "mmkv");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("Cannot create MMKV root dir " + dir);
        }
        return dir.getAbsolutePath();
    }
}
