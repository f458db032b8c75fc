/*
 * Opens the level 1 catalogue from the main menu through Host and checks what CatView draws and
 * does: cover grid positions, the mask, lock and download overlays of each lesson, focus movement
 * with scrolling, and pack downloads. Overlay state is read from sprites found by tag, where each
 * overlay's tag is its lesson-1 tag plus the lesson number minus one. openLevel1 launches only
 * when no host exists yet, so a test can first set up server state, launch, and then reuse that
 * host. A test that adds 611 to the server's owned set removes it again in finally.
 */
package cn.lanbedor.highlights.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Context;
import android.preference.PreferenceManager;

import cn.lanbedor.highlights.Host;
import cn.lanbedor.highlights.base.TextureFrameJsonParser;
import cn.lanbedor.highlights.base.sprite.Sprite;
import cn.lanbedor.highlights.base.sprite.entity.ClipEntity;
import cn.lanbedor.highlights.constant.PackData;
import cn.lanbedor.highlights.lesson.PlayerActivity;
import cn.lanbedor.highlights.login.LoginActivity;
import cn.lanbedor.highlights.pay.PayActivity;
import cn.lanbedor.highlights.util.SharedDataUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The level catalogue (CatActivity/CatView): covers, overlays, D-pad, Back, pack
 * downloads, the locked lesson, and a bought level's packs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Host.SCREEN, shadows = Host.Sounds.class)
public class CatalogueTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private Host host;
    /**
     * Set by openLevel1 once the catalogue has a focus; assertOverlays and shown read from it.
     */
    private CatView cat;

    @Before
    public void privacyAgreed() {
        Host.privacyAgreed();
    }

    @Test
    public void levelShowsFifteenCoversAndTheDpadMovesOverThemWithScrolling() {
        openLevel1();
        // Each cover must show its own clip from the k1_cover sheet, whose names are numbered from
        // 1 while i counts from 0.
        HashMap<String, ClipEntity> clips = new TextureFrameJsonParser(app).parseClipFrame2("k1_cover.json");
        for (int i = 0; i < 15; i++) {
            Sprite cover = cat.getSpriteByTag(cat.BTN_C1 + i);
            assertEquals(clips.get("cover_k1_" + (i + 1) + ".png").frameRect, cover.getBitmapSrcRect());
            // Covers form a 5-column grid, x = 168 + (i % 5) * 236 and y = 266 + (i / 5) * 297;
            // for cover 7 (i = 6) that is (404, 563).
            assertEquals(168 + i % 5 * 236, cover.getX(), 0.5);
            assertEquals(266 + i / 5 * 297, cover.getY(), 0.5);
        }
        // lesson 1 is free, not downloaded: mask and download mark; the others are not bought: locked
        assertOverlays(1, true, false, true);
        for (int c = 2; c <= 15; c++) {
            assertOverlays(c, true, true, false);
        }

        // into the third row the grid scrolls up, back into the first it scrolls down; edges stop
        String[] keys = {"RIGHT", "DOWN", "DOWN", "UP", "UP", "LEFT", "LEFT", "UP"};
        String[] focus = {"c2", "c7", "c12", "c7", "c2", "c1", "c1", "c1"};
        // Expected TAG_BG y after each key: only the move into row three (c12) scrolls, by -334,
        // and the move back to row one restores 0; the second LEFT and the last UP at c1 change
        // nothing.
        int[] scroll = {0, 0, -334, -334, 0, 0, 0, 0};
        for (int i = 0; i < keys.length; i++) {
            host.press(keys[i]);
            assertEquals(keys[i] + i, focus[i], cat.focus_key);
            assertEquals(keys[i] + i, scroll[i], cat.getSpriteByTag(cat.TAG_BG).getY(), 0.5);
        }

        // Back from the catalogue returns to the main menu.
        host.press("BACK");
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void freeLessonDownloadsItsPackAndDropsTheMark() {
        openLevel1();
        host.press("ENTER");
        // Toast, prefs and files are read only once CatView's thread_processing flag is false
        // again.
        host.until(() -> !cat.thread_processing, 5);

        assertEquals("下载成功", host.toast());
        // The pack is recorded as canReadPack1 in the default prefs, and its files land under k1
        // in the app's files dir.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("canReadPack1", false));
        assertTrue(new File(app.getFilesDir(), "k1/qa_k1_1_1.mp3").isFile());
        // Lesson 1 loses all overlays, while lesson 2 stays masked and locked.
        assertOverlays(1, false, false, false);
        assertOverlays(2, true, true, false);
    }

    @Test
    public void lockedLessonAsksToSignInThenOpensTheShop() {
        openLevel1();
        host.press("RIGHT");
        // Lesson 2 is locked and no session is stored, so Enter opens LoginActivity first.
        host.press("ENTER");
        assertTrue(host.top() instanceof LoginActivity);

        host.scan();
        host.until(() -> host.top() instanceof CatActivity, 5);
        // Back in the catalogue the focus has reset to lesson 1, so RIGHT is needed again; now
        // signed in, the locked lesson opens PayActivity.
        host.press("RIGHT");     // the focus starts at lesson 1 again
        host.press("ENTER");
        assertTrue(host.top() instanceof PayActivity);
    }

    @Test
    public void boughtLevelDownloadsItsPacksAndRefusedVideoFails() throws IOException {
        // signed in, as the sign-in stores it, with level 1 bought
        String session = read("http://api.example/apiv3.aspx?func=1&openid=lessons");
        // Both values are stored before launch so that the app starts signed in: func 1 returns a
        // session for the openid, and func 24 with that session returns the create id.
        SharedDataUtil.setSession(session, app);
        SharedDataUtil.setCreateID(read("http://api.example/apiv3.aspx?func=24&se=" + session), app);
        Host.server().owned.add(611);
        try {
            host = Host.launch();
            // The launch fetches the buy list; waiting for 611 to read as bought means the
            // overlays are built from it.
            host.until(() -> PackData.getIsBuy(app, 611), 5);
            openLevel1();
            // bought, not downloaded: mask and download mark, no lock
            for (int c = 2; c <= 15; c++) {
                assertOverlays(c, true, false, true);
            }

            // DOWN from lesson 1 moves to lesson 6, one row below.
            host.press("DOWN");      // lesson 6: the server has no pack for it
            host.press("ENTER");
            host.until(() -> !cat.thread_processing, 5);
            assertEquals("无效下载资源", host.toast());
            // The failed download leaves lesson 6 as it was: masked, with the download mark.
            assertOverlays(6, true, false, true);

            // UP returns to lesson 1 in row one, and RIGHT moves to lesson 2.
            host.press("UP");
            host.press("RIGHT");     // lesson 2
            host.press("ENTER");
            host.until(() -> !cat.thread_processing, 5);
            assertEquals("下载成功", host.toast());
            assertOverlays(2, false, false, false);

            // the purchase has ended on the server, which refuses the video URL
            Host.server().owned.remove(611);
            // Enter on the downloaded lesson still opens the player; the refusal shows only as a
            // toast once the video request fails.
            host.press("ENTER");
            assertTrue(host.top() instanceof PlayerActivity);
            host.until(() -> "视频播放失败".equals(host.toast()), 5);
        } finally {
            // Takes 611 out again if an assertion failed before the removal above; removing it
            // twice has no effect on the set.
            Host.server().owned.remove(611);
        }
    }

    /** from the main menu (k1 focused), Enter: the level 1 catalogue */
    private void openLevel1() {
        // Reuses a host that the test has already launched with its own set-up.
        if (host == null) {
            host = Host.launch();
        }
        host.frames(2);
        host.press("ENTER");
        // The wait also requires a focus_key, so the catalogue has taken its first focus before
        // any key is sent.
        host.until(() -> host.top() instanceof CatActivity
                && ((CatView) ((CatActivity) host.top()).gameView).focus_key != null, 5);
        cat = (CatView) ((CatActivity) host.top()).gameView;
        host.frames(0.2);
    }

    private void assertOverlays(int c, boolean mask, boolean lock, boolean download) {
        // For lesson c the tag is the lesson-1 tag plus c - 1, so lesson 6's lock is TAG_LOCK_C1 +
        // 5.
        assertEquals("mask " + c, mask, shown(cat.TAG_MASK_C1 + c - 1));
        assertEquals("lock " + c, lock, shown(cat.TAG_LOCK_C1 + c - 1));
        assertEquals("download " + c, download, shown(cat.TAG_DL_C1 + c - 1));
    }

    private boolean shown(int tag) {
        Sprite sprite = cat.getSpriteByTag(tag);
        // A missing sprite counts as hidden, as does one whose private visible field, read by
        // reflection, is false.
        return sprite != null && (Boolean) getField(sprite, "visible");
    }

    private static String read(String url) throws IOException {
        // Reads the whole response body as UTF-8; try-with-resources closes the stream even when
        // reading fails.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
