package cn.lanbedor.highlights.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.ViewGroup;

import cn.lanbedor.highlights.Host;
import cn.lanbedor.highlights.R;
import cn.lanbedor.highlights.base.LoadingView;
import cn.lanbedor.highlights.base.TextureFrameJsonParser;
import cn.lanbedor.highlights.base.sprite.entity.ClipEntity;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The launcher starts MainActivity: the loading view shows first, and once the images have loaded
 * the main menu is drawn with k1 focused.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Host.SCREEN, shadows = Host.Sounds.class)
public class MainActivityStartTest {

    private HashMap<String, ClipEntity> clips;
    private Bitmap sheet;
    private Bitmap screen;

    @Test
    public void launcherLoadsIntoMainMenuWithK1Focused() {
        Host.privacyAgreed();

        Host host = Host.launch();
        MainActivity main = (MainActivity) host.top();
        // the first frame is the loading view's background (decoded as LoadingView does)
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap loadingBg = BitmapFactory.decodeResource(main.getResources(), R.drawable.loadingbg, options);
        assertEquals(loadingBg.getPixel(640, 360), host.screen().getPixel(640, 360));

        host.frames(2);

        assertNull(loadingView(main.rootView));
        MainView menu = (MainView) main.gameView;
        assertSame(main.rootView, menu.getParent());
        assertTrue(menu.isFocused());
        assertEquals("k1", menu.focus_key);

        // the main_ui buttons in their sheet's art: a point 12 px inside the left edge, half way down
        clips = new TextureFrameJsonParser(main).parseClipFrame2("main_ui.json");
        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
        sheet = BitmapFactory.decodeResource(main.getResources(), R.drawable.main_ui, options);
        screen = host.screen();
        assertButton("button_login.png", 450, 38);
        assertButton("cover_k2.png", 750, 386);
        assertButton("button_vo.png", 1119, 160);
        assertButton("button_ex.png", 1119, 260);
        // k1 is drawn 8% larger, focused: 12 px below its top edge lies 198 * 1.08 px above its centre
        Rect k1 = clips.get("cover_k1.png").frameRect;
        assertEquals(sheet.getPixel(k1.centerX(), k1.top + 12), screen.getPixel(356, 386 - 214));
    }

    private void assertButton(String clip, int x, int y) {
        Rect f = clips.get(clip).frameRect;
        assertEquals(clip, sheet.getPixel(f.left + 12, f.centerY()), screen.getPixel(x - f.width() / 2 + 12, y));
    }

    private static LoadingView loadingView(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof LoadingView) {
                return (LoadingView) root.getChildAt(i);
            }
        }
        return null;
    }
}
