/*
 * Extracts every entry of a zip archive into a folder with java.util.zip, entry by entry; a
 * corrupt archive throws to the caller, and the ZipFile is closed in finally whether or not
 * extraction completes.
 */
package cn.lanbedor.highlights.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZipUtil {

    /**
     * 解压 zip 的所有条目到 folderPath(以 / 结尾),损坏的 zip 抛出异常
     */
    public static void upZipFile(File zipFile, String folderPath) throws ZipException, IOException {
        ZipFile zf = new ZipFile(zipFile);
        try {
            byte[] buffer = new byte[8192];
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Path is plain concatenation, so folderPath needs its trailing slash: "res" plus
                // "a.png" would give "resa.png" beside the folder.
                File file = new File(folderPath + entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are made for each file, since an archive may list files without
                // listing their directory entries.
                file.getParentFile().mkdirs();
                InputStream in = zf.getInputStream(entry);
                OutputStream out = new FileOutputStream(file);
                int len;
                // read returns -1 at end of entry; the one buffer is reused for all entries.
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                in.close();
                out.close();
            }
        } finally {
            zf.close();
        }
    }
}
