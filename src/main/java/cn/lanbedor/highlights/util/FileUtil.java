/*
 * Reports whether a path exists; File.exists is also true for a directory.
 */
package cn.lanbedor.highlights.util;

import java.io.File;

public class FileUtil {
    /**
     * 判断文件是否存在
     * @param strFile 路径,如:mnt/sdcard/123.apk,这个文件是否存在
     * @return
     */
    public static boolean isFileExist(String strFile) {
        return new File(strFile).exists();
    }
}
