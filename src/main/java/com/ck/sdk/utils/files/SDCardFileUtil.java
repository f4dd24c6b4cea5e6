/*
 * Checks external storage through Environment: whether it is mounted, and whether a path relative
 * to its root exists.
 */
package com.ck.sdk.utils.files;

import android.os.Environment;

import java.io.File;

/**
 * SD卡及其中文件的检查工具
 */

public class SDCardFileUtil {
    /**
     * 判断SD卡是否存在
     */
    public static boolean isSdCardExist() {
        boolean isSDcardExist = false;
        String path = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as present; other states, such as read-only mounted or
        // removed, give false.
        if (path.equals(Environment.MEDIA_MOUNTED)) {
            isSDcardExist = true;
        }
        return isSDcardExist;
    }

    public static boolean isFileExitInSdCard(String filename) {
        // filename is resolved against the external storage root, so "a/b.txt" checks
        // <root>/a/b.txt; this does not look at the mount state first.
        File file = new File(Environment.getExternalStorageDirectory(), filename);
        if (file != null && file.exists()) {
            return true;
        }
        return false;
    }
}
