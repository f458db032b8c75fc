/*
 * Static storage helpers; init must run first, since getInternalStorageAvailableSpace reads
 * filesDir, which stays null until then and would throw NullPointerException.
 */
package cn.lanbedor.highlights.util;

import android.content.Context;

import java.io.File;

public class StorageUtil {
    private static File filesDir;

    public static void init(Context context) {
        filesDir = context.getFilesDir();
    }

    /**
     * 判断文件是否存在
     */
    public static boolean isFileExist(String path) {
        // Delegates to FileUtil with the path as given.
        return FileUtil.isFileExist(path);
    }

    /**
     * 内部存储(资源包存放处)的可用空间,单位字节
     */
    public static long getInternalStorageAvailableSpace() {
        return filesDir.getUsableSpace();
    }
}
