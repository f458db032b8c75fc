/*
 * Launches the app through Host for each scenario and drives it with key events, running frames
 * after each key so that timed reactions can happen. Privacy state is read from the privacy_agree
 * shared preferences: without Host.privacyAgreed() a start shows the overlay, which holds the
 * focus until a choice is made. After each key the menu focus is checked through
 * MainView.focus_key, and the enter and back helpers confirm that a target screen opens and that
 * the same MainActivity is on top again afterwards. Keys that must all be taken are spaced by at
 * least 0.3 s, because the menu drops a key sent within 200 ms of the previous one.
 */
package cn.lanbedor.highlights.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.lanbedor.highlights.Host;
import cn.lanbedor.highlights.R;
import cn.lanbedor.highlights.base.TextureFrameJsonParser;
import cn.lanbedor.highlights.base.sprite.entity.ClipEntity;
import cn.lanbedor.highlights.login.LoginActivity;
import cn.lanbedor.highlights.util.SharedDataUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The privacy overlay on a start where it was never agreed, the main menu's keys and
 * the double-back exit (the launch into the menu itself is MainActivityStartTest).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Host.SCREEN, shadows = Host.Sounds.class)
public class MainMenuTest {
    /**
     * The toast shown for a first Back; a second Back within 2 seconds exits instead.
     */
    private static final String BACK_AGAIN = "再次返回 退出应用";

    /**
     * Replaced on every start(), so each start is a new launch.
     */
    private Host host;

    @Test
    public void privacyDisagreeAsksAgainNextStartAgreeIsRemembered() throws Exception {
        MainActivity main = start();
        // the overlay holds the focus, not the menu: its keys move among the overlay's buttons
        assertFalse(main.gameView.isFocused());
        // The agree button takes the focus first, and RIGHT moves it to disagree.
        assertTrue(main.findViewById(R.id.btn_agree).isFocused());
        host.key("RIGHT");
        assertTrue(main.findViewById(R.id.btn_disagree).isFocused());
        host.key("ENTER");
        host.frames(0.5);
        // Disagreeing only closes the overlay for this start: MainActivity stays, the menu gets
        // the focus and no privacy_agree key is written.
        assertSame(main, host.top());
        assertNull(main.findViewById(R.id.btn_agree));
        assertTrue(main.gameView.isFocused());
        assertFalse(privacy().contains("privacy_agree"));

        // the next start asks again, and fetches lesson.json again over the stale copy
        File lessons = new File(main.getFilesDir(), "lesson.json");
        // The stale content shows whether the next start fetches lesson.json again: afterwards the
        // file must hold the less_set key.
        Files.write(lessons.toPath(), "stale".getBytes("UTF-8"));
        main = start();
        assertTrue(Files.readString(lessons.toPath()).contains("\"less_set\""));
        assertFalse(main.gameView.isFocused());
        // Enter on the agree button, focused first again, stores 1 under privacy_agree.
        host.key("ENTER");
        host.frames(0.5);
        assertNull(main.findViewById(R.id.btn_agree));
        assertTrue(main.gameView.isFocused());
        assertEquals(1, privacy().getInt("privacy_agree", 0));

        // A third start with the stored agreement shows no overlay at all.
        main = start();
        assertNull(main.findViewById(R.id.btn_agree));
        assertTrue(main.gameView.isFocused());
    }

    @Test
    public void privacyLinksShowTheTextsAndBackToTopScrollsUp() {
        MainActivity main = start();
        TextView text = (TextView) main.findViewById(R.id.xq_content);
        ScrollView scroll = (ScrollView) main.findViewById(R.id.scrollView);
        // The text view stays GONE until a link is chosen.
        assertEquals(View.GONE, text.getVisibility());
        assertEquals(720, ((View) scroll.getParent()).getWidth());   // the whole 720x600 panel

        // UP from the agree button reaches the first link; after Enter the text starts with that
        // document's title and has already scrolled down.
        host.key("UP");
        host.key("ENTER");   // 《用户协议》
        host.frames(1);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertTrue(text.getText().toString().startsWith("用户协议"));
        assertTrue(scroll.getScrollY() > 0);

        // A further UP reaches the second link, and the same text view now shows the other
        // document.
        host.key("UP");
        host.key("ENTER");   // 《隐私政策》
        host.frames(1);
        assertTrue(text.getText().toString().startsWith("隐私政策"));
        host.key("RIGHT");
        host.key("RIGHT");
        host.key("RIGHT");
        // Three RIGHTs lead to the back-to-top button, which the check requires to be both shown
        // and focused.
        View top = main.findViewById(R.id.btn_zhiding);
        assertTrue(top.isShown() && top.isFocused());
        host.key("ENTER");   // 回到顶部
        host.frames(1);
        // Enter on that button returns the scroll position to 0.
        assertEquals(0, scroll.getScrollY());
    }

    @Test
    public void menuKeysMoveTheFocusAndEnterOpensEachScreen() {
        Host.privacyAgreed();
        MainActivity main = start();
        MainView menu = (MainView) main.gameView;
        HashMap<String, ClipEntity> clips = new TextureFrameJsonParser(main).parseClipFrame2("main_ui.json");

        Activity cat = enter();
        assertEquals(CatActivity.class, cat.getClass());
        // Enter on k1 opens CatActivity with page 1 and records 1 as recent_grid.
        assertEquals(1, cat.getIntent().getIntExtra("page", 0));
        assertEquals(1, SharedDataUtil.getIntValue(main, "recent_grid", 0));
        back(main);

        press(menu, "RIGHT", "k2");
        // The focused cover is scaled by 1.08, and the one left behind returns to 1.0.
        assertEquals(1.08f, menu.getSpriteByTag(menu.BTN_K2).scale(), 0);
        assertEquals(1.0f, menu.getSpriteByTag(menu.BTN_K1).scale(), 0);
        assertEquals(2, enter().getIntent().getIntExtra("page", 0));
        back(main);

        press(menu, "RIGHT", "voc");
        // The focused voc button draws the _on clip of the same sheet.
        assertEquals(clips.get("button_vo_on.png").frameRect, menu.getSpriteByTag(menu.BTN_VOC).getBitmapSrcRect());
        Activity voc = enter();
        assertEquals(VocActivity.class, voc.getClass());
        assertEquals(1, voc.getIntent().getIntExtra("page", 0));
        back(main);

        // UP from voc moves to login.
        press(menu, "UP", "login");
        assertEquals(LoginActivity.class, enter().getClass());
        back(main);

        // buy without a session signs in first
        press(menu, "DOWN", "k1");
        // From k1, DOWN reaches dg.
        press(menu, "DOWN", "dg");
        assertEquals(LoginActivity.class, enter().getClass());
        back(main);
    }

    @Test
    public void menuFocusStaysAtTableEdgesAndKeysWithin200MsAreDropped() {
        Host.privacyAgreed();
        MainActivity main = start();
        MainView menu = (MainView) main.gameView;
        // every -1 edge of the neighbour table keeps the focus where it is
        String[] walk = {"UP", "login", "UP", "login", "LEFT", "login", "DOWN", "k1", "RIGHT", "k2",
                "DOWN", "k2", "RIGHT", "voc", "RIGHT", "voc", "DOWN", "exc", "DOWN", "exc", "RIGHT", "exc",
                "LEFT", "k2", "LEFT", "k1", "LEFT", "dg", "LEFT", "dg"};
        // walk holds key and expected-focus pairs, read two at a time; a pair whose focus repeats
        // the previous one, such as login after UP, is a -1 edge.
        for (int i = 0; i < walk.length; i += 2) {
            press(menu, walk[i], walk[i + 1]);
        }

        // a second key within 200 ms is swallowed, Back included
        host.key("RIGHT");
        host.key("RIGHT");
        host.key("BACK");
        host.frames(0.3);
        assertEquals("k1", menu.focus_key);
        assertNull(host.toast());
        press(menu, "RIGHT", "k2");
    }

    @Test
    public void backTwiceWithin2SecondsExitsLaterOnlyToastsAgain() {
        Host.privacyAgreed();
        MainActivity main = start();
        host.key("BACK");
        host.frames(0.3);
        assertEquals(BACK_AGAIN, host.toast());

        // Once 2 seconds have passed this Back counts as a first one again: the toast repeats and
        // MainActivity stays.
        host.frames(2);
        host.key("BACK");
        host.frames(0.3);
        assertEquals(BACK_AGAIN, host.toast());
        assertSame(main, host.top());

        // This Back comes 0.3 s after the previous one, inside the window, so the activity
        // finishes and nothing is left on top.
        host.key("BACK");
        host.frames(0.3);
        assertTrue(main.isFinishing());
        assertNull(host.top());
    }

    /** launches the app and waits until the menu (and an overlay) is up */
    private MainActivity start() {
        host = Host.launch();
        // Three seconds cover the loading view and the start-up requests, including the
        // lesson.json fetch checked above.
        host.frames(3);
        return (MainActivity) host.top();
    }

    /** one D-pad key, and the menu focus it leads to */
    private void press(MainView menu, String key, String focus) {
        host.key(key);
        // Waiting 0.3 s after each key keeps the next press outside the 200 ms drop window.
        host.frames(0.3);
        assertEquals(key + " -> " + focus, focus, menu.focus_key);
    }

    private Activity enter() {
        host.key("ENTER");
        // One second lets the started activity reach the top before it is returned.
        host.frames(1);
        return host.top();
    }

    private void back(MainActivity main) {
        host.key("BACK");
        host.frames(1);
        // Back must return to the same MainActivity instance, not to a new one.
        assertSame(main, host.top());
    }

    private static SharedPreferences privacy() {
        // A private prefs file named privacy_agree, which holds an int under the same key once the
        // user has agreed.
        return RuntimeEnvironment.getApplication().getSharedPreferences("privacy_agree", Context.MODE_PRIVATE);
    }
}
