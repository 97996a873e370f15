package com.renlato.sdk.bluetooth_framework.common;

import android.os.Environment;

/**
 * The Class FileUtil.
 */
public class FileUtil {

    /**
     * Checks that external storage is mounted.
     *
     * @return true when it is
     */
    public static boolean isExistSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
