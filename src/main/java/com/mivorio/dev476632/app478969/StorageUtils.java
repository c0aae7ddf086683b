/*
 * Reports whether external storage is mounted with read and write access.
 */
package com.mivorio.dev476632.app478969;

import android.os.Environment;

public class StorageUtils {

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
