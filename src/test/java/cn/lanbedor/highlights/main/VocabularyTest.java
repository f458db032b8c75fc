/*
 * Robolectric tests drive the vocabulary book through Host key presses and frame steps, then check
 * what VocView draws and what opening it stores. Each test starts with privacy agreed. It may seed
 * preferences or files before Host.launch, may download lesson 1 through the catalogue, and then
 * opens the book with openVoc, which sets the voc field that every later assertion reads. Drawn
 * state is checked two ways: sprite bitmaps are compared with images unpacked into files/voc, and
 * sprite source rects are compared with clips parsed from voc_ui.json.
 */
package cn.lanbedor.highlights.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import cn.lanbedor.highlights.Host;
import cn.lanbedor.highlights.base.AudioMediaPlayer;
import cn.lanbedor.highlights.base.TextureFrameJsonParser;
import cn.lanbedor.highlights.base.sprite.Sprite;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/**
 * The vocabulary book (VocActivity/VocView): opening it (ver_config.json, voc_data.zip,
 * page 1, progress), browsing, hearing a word, turning pages; then the version check, the progress
 * arithmetic at full marks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Host.SCREEN, shadows = Host.Sounds.class)
public class VocabularyTest {

    /**
     * The application context supplies the files dir, the default preferences and the clip
     * parser's assets.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private Host host;
    /**
     * Set only by openVoc, so assertLit, assertClip and the word-sprite lookups need openVoc to
     * have run first.
     */
    private VocView voc;

    @Before
    public void privacyAgreed() {
        // Runs before each test, ahead of any Host.launch.
        Host.privacyAgreed();
    }

    @Test
    public void openDownloadsVocDataAndShowsPage1WithProgress() {
        host = Host.launch();
        downloadLesson1();
        openVoc();

        // The unpacked file shows voc_data.zip was fetched and unpacked into files/voc on this
        // first open.
        assertTrue(new File(app.getFilesDir(), "voc/voc_k2_1_3.png").isFile());
        assertEquals(1, prefs().getInt("voc_version", -1));
        assertEquals(2, voc.max_page);
        // the 15 words of page 1, word 1 focused; only lesson 1's three at full alpha
        for (int n = 1; n <= 15; n++) {
            // Word n of a page has sprite tag BTN_WORD1 + n - 1, and key(1, n) names its picture,
            // for example n = 5 gives "1_2_2".
            Sprite word = voc.getSpriteByTag(voc.BTN_WORD1 + n - 1);
            assertTrue("word" + n, word.getBitmap().sameAs(image("vo_k" + key(1, n) + (n == 1 ? "on" : "") + ".png")));
            // Only lesson 1 was downloaded, and words 1 to 3 are its three words, so only they are
            // opaque.
            assertEquals("word" + n, n <= 3 ? 1f : 0.5f, word.alpha, 0);
        }
        // A page holds 15 words, so offset 15 has no sprite.
        assertNull(voc.getSpriteByTag(voc.BTN_WORD1 + 15));
        // 3 of 18 words: "17%" and round(17 * 0.82) = 14 segments
        assertClip(500, "rate1.png");
        assertClip(501, "rate7.png");
        assertClip(502, "rate.png");
        // With two digits the "%" sits at 502 and the bar starts at 503, so its 14 segments take
        // tags 504 to 517.
        assertClip(503, "ratecolor1.png");
        assertClip(517, "ratecolor2.png");
        // Below a full bar there is no end piece after the last segment.
        assertNull(voc.getSpriteByTag(518));
    }

    @Test
    public void dpadMovesOverWordsAndButtonsLightingTheWordAndShowingItsPicture() {
        host = Host.launch();
        openVoc();
        assertLit(1, 1);
        assertNull(voc.getSpriteByTag(500));    // no pack downloaded: no progress read-out

        // Focus moves over three columns: DOWN adds 3 (2, 5, 8, 11, 14), and below the last row it
        // reaches pre. UP on the top row and RIGHT on the right column leave the focus where it
        // is.
        String[] keys = {"UP", "RIGHT", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "RIGHT", "LEFT", "LEFT", "RIGHT", "UP"};
        String[] focus = {"word1", "word2", "word5", "word8", "word11", "word14", "pre", "next", "pre", "word15",
                "word15", "word12"};
        for (int i = 0; i < keys.length; i++) {
            host.press(keys[i]);
            // The message joins the key and its index, so a failure names the step.
            assertEquals(keys[i] + i, focus[i], voc.focus_key);
            if (focus[i].startsWith("word")) {
                assertLit(1, Integer.parseInt(focus[i].substring(4)));
            } else {
                // A focused pre or next button shows its _on clip.
                assertClip(focus[i].equals("pre") ? voc.TAG_ITEM_PRE : voc.TAG_ITEM_NEXT, "but_" + focus[i] + "_on.png");
            }
        }
        // the word left is unlit again
        assertTrue(voc.getSpriteByTag(voc.BTN_WORD1 + 14).getBitmap().sameAs(image("vo_k" + key(1, 15) + ".png")));
        assertClip(voc.TAG_ITEM_PRE, "but_pre.png");
    }

    @Test
    public void enterPlaysTheWordSoundOnlyWhenItsPackIsDownloaded() {
        host = Host.launch();
        downloadLesson1();
        openVoc();
        // Reflection reaches the player's SoundPool so its Robolectric shadow can report which
        // file paths were played.
        AudioMediaPlayer audio = ReflectionHelpers.getField(voc, "audioMediaPlayer");
        ShadowSoundPool pool = Shadow.extract(ReflectionHelpers.getField(audio, "mSoundPool"));

        host.press("DOWN");      // red, lesson 2: not downloaded
        host.press("ENTER");
        host.frames(0.5);
        // Lesson 2 has no pack, so no sound is loaded and no toast is shown either.
        assertTrue(audio.soundIds.isEmpty());
        assertNull(host.toast());

        host.press("UP");        // cat, lesson 1
        host.press("ENTER");
        host.frames(0.5);
        // The sound comes from lesson 1's pack directory, and its name uses the word key 1_1_1.
        assertTrue(pool.wasPathPlayed(app.getFilesDir() + "/k1/qa_k1_1_1.mp3"));
    }

    @Test
    public void nextAndPreTurnPagesWithinOneToMaxResPage() {
        host = Host.launch();
        openVoc();
        // From word1, five DOWNs pass 4, 7, 10 and 13 and land on pre.
        for (int i = 0; i < 5; i++) {
            host.press("DOWN");  // to pre
        }
        host.press("ENTER");     // page 1: nothing changes
        host.frames(0.5);
        assertEquals(1, voc.page);
        assertEquals("pre", voc.focus_key);

        host.press("RIGHT");
        host.press("ENTER");
        // Turning the page resets the focus to word1, so the wait ends once the new page is shown.
        host.until(() -> "word1".equals(voc.focus_key), 5);
        assertEquals(2, voc.page);
        for (int n = 1; n <= 3; n++) {
            Sprite word = voc.getSpriteByTag(voc.BTN_WORD1 + n - 1);
            assertTrue("word" + n, word.getBitmap().sameAs(image("vo_k" + key(2, n) + (n == 1 ? "on" : "") + ".png")));
        }
        assertLit(2, 1);

        // Page 2 has only three words, so one DOWN from word1 reaches pre.
        host.press("DOWN");
        host.press("RIGHT");
        host.press("ENTER");     // page 2 = max_res_page: nothing changes
        host.frames(0.5);
        assertEquals(2, voc.page);
        assertEquals("next", voc.focus_key);

        host.press("LEFT");
        host.press("ENTER");
        host.until(() -> "word1".equals(voc.focus_key), 5);
        assertEquals(1, voc.page);
        assertLit(1, 1);
    }

    @Test
    public void storedVersionEqualToTheServersSkipsTheDownload() throws IOException {
        // what an earlier open stored: the version and the unpacked files, here without one file
        prefs().edit().putInt("voc_version", 1).commit();
        File dir = new File(app.getFilesDir(), "voc");
        dir.mkdirs();
        // The server's unpacked voc data stands for an earlier open. One file is skipped so its
        // absence later shows that nothing was downloaded again.
        for (File f : new File("stubs/server/data/highlights/voc_data").listFiles()) {
            if (!f.getName().equals("voc_k2_1_3.png")) {
                Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
            }
        }

        host = Host.launch();
        openVoc();
        assertEquals(2, voc.max_page);     // ver_config.json was read
        // The stored version equals the server's, so the missing file is not fetched.
        assertFalse(new File(dir, "voc_k2_1_3.png").exists());
        assertLit(1, 1);
    }

    @Test
    public void progressOfAllWordsDownloadedIsAFullBar() {
        // the packs of every word (lessons 1-5 and 16) downloaded, as the catalogue stores it
        for (int n : new int[] {1, 2, 3, 4, 5, 16}) {
            // commit writes synchronously, so the flags are stored before the launch reads them.
            prefs().edit().putBoolean("canReadPack" + n, true).commit();
        }
        host = Host.launch();
        openVoc();
        // "100%", 82 segments of 5 px from x 504 to 909, and the end piece at 915
        assertClip(500, "rate1.png");
        assertClip(501, "rate0.png");
        assertClip(502, "rate0.png");
        assertClip(503, "rate.png");
        assertClip(504, "ratecolor1.png");
        assertClip(586, "ratecolor2.png");
        // The 82 segments are 5 px apart from x 504: 504 + 81 * 5 = 909.
        assertEquals(909, voc.getSpriteByTag(586).getX(), 0.5);
        assertClip(587, "ratecolor3.png");
        // The end piece follows the last segment, 6 px to the right.
        assertEquals(915, voc.getSpriteByTag(587).getX(), 0.5);
        assertNull(voc.getSpriteByTag(588));
    }

    /** level 1 from the main menu, Enter on its free lesson 1, then Back to the menu */
    private void downloadLesson1() {
        host.frames(2);
        host.press("ENTER");
        // Waits until the catalogue view has a focus, so the Enter that follows reaches lesson 1.
        host.until(() -> host.top() instanceof CatActivity
                && ((CatView) ((CatActivity) host.top()).gameView).focus_key != null, 5);
        CatView cat = (CatView) ((CatActivity) host.top()).gameView;
        host.frames(0.2);
        host.press("ENTER");
        // thread_processing clears when the download work ends, and the toast is then read.
        host.until(() -> !cat.thread_processing, 5);
        assertEquals("下载成功", host.toast());
        host.press("BACK");
        host.until(() -> host.top() instanceof MainActivity, 5);
    }

    /** from the main menu, k1 focused: right twice to the vocabulary button, Enter */
    private void openVoc() {
        // Lets the main menu settle before the key presses count.
        host.frames(2);
        host.press("RIGHT");
        host.press("RIGHT");
        host.press("ENTER");
        // The wait ends only once the book's view is a VocView and has set a focus, which happens
        // after its data is loaded.
        host.until(() -> host.top() instanceof VocActivity && ((VocActivity) host.top()).gameView instanceof VocView
                && ((VocView) ((VocActivity) host.top()).gameView).focus_key != null, 5);
        voc = (VocView) ((VocActivity) host.top()).gameView;
        // A short further step lets the first page draw before the screen is sampled.
        host.frames(0.2);
    }

    /** word n of a page of the unit: lit, and its picture drawn at (993, 405) */
    private void assertLit(int unit, int n) {
        String k = key(unit, n);
        assertTrue(voc.getSpriteByTag(voc.BTN_WORD1 + n - 1).getBitmap().sameAs(image("vo_k" + k + "on.png")));
        // Compares one sample pixel of the word's picture with the screen, not the whole image.
        assertEquals(image("voc_k" + k + ".png").getPixel(250, 60), host.screen().getPixel(993, 215));
    }

    /** class and order of word n (three words a lesson, in page order) */
    private static String key(int unit, int n) {
        // Three words make a lesson, so for example key(2, 5) gives "2_2_2" and key(1, 15) gives
        // "1_5_3".
        return unit + "_" + ((n - 1) / 3 + 1) + "_" + ((n - 1) % 3 + 1);
    }

    private void assertClip(int tag, String clip) {
        // voc_ui.json is parsed on every call, and the clip name serves as the failure message.
        assertEquals(clip, new TextureFrameJsonParser(app).parseClipFrame2("voc_ui.json").get(clip).frameRect,
                voc.getSpriteByTag(tag).getBitmapSrcRect());
    }

    private Bitmap image(String name) {
        // Reads from files/voc, which is filled only when the book is opened, so this needs
        // openVoc or seeded files first.
        try (InputStream in = new BufferedInputStream(new FileInputStream(new File(app.getFilesDir(), "voc/" + name)))) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private android.content.SharedPreferences prefs() {
        // These are the same default preferences the tests seed and the app reads.
        return PreferenceManager.getDefaultSharedPreferences(app);
    }
}
