/*
 * Feeds Async_unzipping a file holding HTML text instead of a zip and checks what it tells the
 * handler. The helper unzip builds the task with a main-looper handler and runs it. It blocks up
 * to 10 seconds for the task, then idles the main looper so the pending message is delivered and
 * copied out.
 */
package cn.lanbedor.highlights.download;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Async_unzipping (through ZipUtil) reports a download that is no zip to the handler as a parse failure. */
@RunWith(RobolectricTestRunner.class)
public class AsyncUnzippingTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Runs the task as Async_download does and returns the message it sends. */
    private Message unzip(File zip, String folder) throws Exception {
        final Message[] got = new Message[1];
        Handler handler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain takes a copy, because the looper recycles the original once
                // handleMessage returns.
                got[0] = Message.obtain(msg);
            }
        };
        Async_unzipping task = new Async_unzipping(activity, zip.getPath(), folder, handler);
        task.execute("");
        // A task that does not finish within 10 seconds makes get throw and fails the test.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
        return got[0];
    }

    @Test
    public void brokenZipIsReportedAsParseFailure() throws Exception {
        File zip = new File(activity.getFilesDir(), "c2.zip");
        Files.write(zip.toPath(), "<html>not found</html>".getBytes(StandardCharsets.UTF_8));

        Message msg = unzip(zip, activity.getFilesDir() + "/k1/");

        // what 1 with the parse-failure text is the report expected for a non-zip download, and
        // the target folder k1 must not have been created.
        assertEquals(1, msg.what);
        assertEquals("文件解析失败", msg.obj);
        assertFalse(new File(activity.getFilesDir(), "k1").exists());
    }
}
