/*
 * Drives the app through Host from a fresh launch: focus moves up to the login button, Enter opens
 * LoginActivity, Host.scan() completes the sign-in, and some seconds of frames let the result
 * settle. The tests then read back what SharedDataUtil and PackData stored and what the main menu
 * draws, comparing screen pixels with the main_ui sheet and with a screenshot taken before
 * sign-in. Host.server() is shared by all tests, so a test that adds an id to its owned or refused
 * sets removes it again in a finally block.
 */
package cn.lanbedor.highlights.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;

import cn.lanbedor.highlights.Host;
import cn.lanbedor.highlights.R;
import cn.lanbedor.highlights.base.TextureFrameJsonParser;
import cn.lanbedor.highlights.base.sprite.TextSprite;
import cn.lanbedor.highlights.bean.User;
import cn.lanbedor.highlights.constant.PackData;
import cn.lanbedor.highlights.main.MainActivity;
import cn.lanbedor.highlights.main.MainView;
import cn.lanbedor.highlights.util.SharedDataUtil;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * WeChat sign-in from the main menu (login.LoginActivity and the stand-in's sign-in service), and
 * the signed-in main menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Host.SCREEN, shadows = Host.Sounds.class)
public class SignInTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Each test launches its own host, either through launchToLogin or directly.
     */
    private Host host;

    /**
     * Runs before every test so that each launch lands in the menu and not on the privacy overlay,
     * which would otherwise take the keys.
     */
    @Before
    public void privacyAgreed() {
        Host.privacyAgreed();
    }

    /** launched, focus moved up to the login button */
    private void launchToLogin() {
        host = Host.launch();
        // Two seconds of frames let the loading view give way to the menu before any key is sent.
        host.frames(2);
        // The menu starts with k1 focused, and UP from k1 moves to login.
        host.key("UP");
        // The 0.3 s pause passes the 200 ms window in which the menu drops a second key, so the
        // caller's next key is taken.
        host.frames(0.3);
    }

    /**
     * Sends one key, then runs the given seconds of frames so that an activity switch or request
     * can finish before the next assertion.
     */
    private void press(String key, double seconds) {
        host.key(key);
        host.frames(seconds);
    }

    /**
     * Full sign-in for tests where only the signed-in state matters: one second lets LoginActivity
     * open, and two seconds after the scan let MainActivity come back.
     */
    private void signIn() {
        launchToLogin();
        press("ENTER", 1);
        host.scan();
        host.frames(2);
    }

    @Test
    public void scanSignsInAndMenuShowsUser() {
        // With 611 in the server's owned set, the buy list fetched after sign-in is expected to
        // contain it; the finally block takes it out again.
        Host.server().owned.add(611);
        try {
            launchToLogin();
            // A copy of the menu as drawn before sign-in, the baseline for the avatar checks
            // below.
            Bitmap before = host.screen().copy(Bitmap.Config.ARGB_8888, false);
            press("ENTER", 1);
            assertTrue(host.top() instanceof LoginActivity);
            host.scan();
            host.frames(2);

            assertTrue(host.top() instanceof MainActivity);
            String id = SharedDataUtil.getCreateID(app);
            User user = SharedDataUtil.getLoginUser(app);
            assertFalse(SharedDataUtil.getSession(app).isEmpty());
            assertFalse(id.isEmpty());
            assertEquals("小明", user.getNickname());
            // the buy list was fetched with the new session
            assertTrue(PackData.getIsBuy(app, 611));

            // Tag 300 shows the nickname and tag 301 shows the id followed by the signed-in
            // suffix.
            MainView menu = (MainView) ((MainActivity) host.top()).gameView;
            assertEquals("小明", ((TextSprite) menu.getSpriteByTag(300)).text);
            assertEquals(id + "（已登录）", ((TextSprite) menu.getSpriteByTag(301)).text);
            // the login button (focused) in the id-change art: its middle row as in the sheet
            Rect art = new TextureFrameJsonParser(app).parseClipFrame2("main_ui.json").get("button_idchange_on.png").frameRect;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_4444;
            Bitmap sheet = BitmapFactory.decodeResource(app.getResources(), R.drawable.main_ui, options);
            for (int x = 0; x < art.width(); x++) {
                // Sheet pixel x of the clip's middle row maps to screen x = 450 - width/2 + x at y
                // 38, so the button is centred at (450,38); for a 100 px wide clip the row runs
                // from screen x 400 to 499.
                assertEquals(sheet.getPixel(art.left + x, art.centerY()), host.screen().getPixel(450 - art.width() / 2 + x, 38));
            }
            // the avatar, downloaded, drawn as a circle in a 38 px box at (1230,38): inside it
            // changed, a white ring at its top and left edges, its corner still shows the menu
            File avatar = new File(app.getFilesDir(), "tx_" + user.getHeadimgurl().hashCode());
            // The file name comes from the image URL's hashCode, so the same URL always maps to
            // the same stored file.
            assertTrue(avatar.isFile());
            // The box is centred at (1230,38) with radius 19: (1222,38) lies 8 px left of centre,
            // inside the circle, so it must differ from the baseline.
            assertNotEquals(before.getPixel(1222, 38), host.screen().getPixel(1222, 38));
            // (1230,19) is 19 px above centre and (1211,38) 19 px left of it, on the ring at the
            // box's top and left edges.
            assertEquals(Color.WHITE, host.screen().getPixel(1230, 19));
            assertEquals(Color.WHITE, host.screen().getPixel(1211, 38));
            // (1213,21) is 17 px left and 17 px up, about 24 px from centre, outside the circle,
            // so the menu shows through unchanged.
            assertEquals(before.getPixel(1213, 21), host.screen().getPixel(1213, 21));

            // shown again on the next resume from the stored file, not downloaded again
            avatar.setLastModified(1000000L);
            // Enter on the focused login button opens another screen, and Back returns, which
            // resumes MainActivity.
            press("ENTER", 1);
            press("BACK", 1);
            assertTrue(host.top() instanceof MainActivity);
            // A second download would rewrite the file and move lastModified away from the value
            // set above.
            assertEquals(1000000L, avatar.lastModified());
            assertNotEquals(before.getPixel(1222, 38), host.screen().getPixel(1222, 38));
        } finally {
            Host.server().owned.remove(611);
        }
    }

    @Test
    public void refusedSignInStoresNothingAndBackLeaves() {
        // the stand-in refuses this user's session request (func 1) with an err answer
        Host.server().refused.add(Host.server().openid);
        try {
            launchToLogin();
            press("ENTER", 1);
            host.scan();
            host.frames(1);
            // The text after err: is the answer the server gave.
            assertEquals("登录失败 err:refused", host.toast());
            assertTrue(host.top() instanceof LoginActivity);
            assertEquals("", SharedDataUtil.getSession(app));
            assertEquals("", SharedDataUtil.getCreateID(app));
            assertNull(SharedDataUtil.getLoginUser(app));

            // Back returns to an unsigned menu in which the id line (tag 301) is never created.
            press("BACK", 1);
            assertTrue(host.top() instanceof MainActivity);
            assertEquals("", SharedDataUtil.getSession(app));
            assertNull(((MainView) ((MainActivity) host.top()).gameView).getSpriteByTag(301));
        } finally {
            Host.server().refused.remove(Host.server().openid);
        }
    }

    @Test
    public void expiredSessionSignsOutAtNextStart() {
        // signed in on an earlier start with a session the server no longer knows
        SharedDataUtil.setSession("expired0", app);
        SharedDataUtil.setCreateID("10001", app);
        SharedDataUtil.setIntValue(app, "buystate_lid_611", 1);

        host = Host.launch();
        host.frames(2);
        // The launch itself clears both the session and the bought flag for 611.
        assertEquals("", SharedDataUtil.getSession(app));
        assertFalse(PackData.getIsBuy(app, 611));
        // DOWN from k1 focuses dg, the buy button, which opens LoginActivity when no session is
        // stored.
        press("DOWN", 0.3);
        press("ENTER", 1);
        assertTrue(host.top() instanceof LoginActivity);
    }

    @Test
    public void emptyIdSignsOutOnResume() {
        signIn();
        // Only the id is emptied; the session is still stored until the resume check runs.
        SharedDataUtil.setCreateID("", app);
        // Leaving MainActivity and coming back with Back triggers the resume, which then clears
        // the session.
        press("ENTER", 1);
        press("BACK", 1);
        assertTrue(host.top() instanceof MainActivity);
        assertEquals("", SharedDataUtil.getSession(app));
    }
}
