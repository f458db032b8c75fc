/*
 * Checks that Global.parseVocData turns a voc.json asset into Voc beans. The test writes a small
 * zip holding assets/voc.json and loads it into an AssetManager backed by ApkAssets. It then
 * passes a ContextWrapper that returns that manager, so the parser reads the test's JSON rather
 * than the app's own asset.
 */
package cn.lanbedor.highlights.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.lanbedor.highlights.bean.Voc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Global fills the word beans from voc.json. */
@RunWith(RobolectricTestRunner.class)
public class GlobalDataTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void vocJsonFillsWordsWithAndWithoutShow() throws Exception {
        // parseVocData reads the asset voc.json: hand it a context whose assets hold this one
        File apk = new File(context.getFilesDir(), "voc.apk");
        // The entry must sit under assets/ so the AssetManager built from this zip serves it under
        // the asset name voc.json.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk));
        out.putNextEntry(new ZipEntry("assets/voc.json"));
        // The first word carries show "1,3"; the second has no show field, which is the case the
        // last assertions cover.
        out.write(("{\"voc\":[{\"word\":\"blue\",\"no\":5,\"order\":2,\"class\":3,\"unit\":1,\"page\":4,\"show\":\"1,3\"},"
                + "{\"word\":\"desk\",\"no\":18,\"order\":3,\"class\":1,\"unit\":2,\"page\":2}]}").getBytes(StandardCharsets.UTF_8));
        // Closing writes the zip's central directory, which ApkAssets needs to read the file.
        out.close();
        final AssetManager assets = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();

        ArrayList<Voc> vocs = Global.parseVocData(new ContextWrapper(context) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        }, "voc.json");

        assertEquals(2, vocs.size());
        Voc blue = vocs.get(0);
        assertEquals("blue", blue.getWord());
        // The four getters are compared in this sequence, so the JSON's "class" value 3 is
        // expected from getClassNo.
        assertArrayEquals(new int[]{2, 3, 1, 4}, new int[]{blue.getOrder(), blue.getClassNo(), blue.getUnit(), blue.getPage()});
        assertArrayEquals(new int[]{1, 3}, blue.getShowChat());
        // without "show" no letter is shown, and the exam views can still read its length
        assertEquals("desk", vocs.get(1).getWord());
        assertEquals(0, vocs.get(1).getShowChat().length);
    }
}
