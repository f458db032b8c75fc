package cn.lanbedor.highlights.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanbedor.highlights.Host;
import cn.lanbedor.highlights.R;
import cn.lanbedor.highlights.base.TextureFrameJsonParser;
import cn.lanbedor.highlights.base.sprite.ClipSprite;
import cn.lanbedor.highlights.base.sprite.entity.ClipEntity;
import cn.lanbedor.highlights.constant.PackData;
import cn.lanbedor.highlights.main.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The shop as a signed-in user opens it from the main menu's buy button: prices and owned state,
 * a level's QR code and Back, the rules the shop shows, and a level paid (marked by this test in
 * the stand-in) bought once the shop closes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Host.SCREEN, shadows = Host.Sounds.class)
public class ShopTest {

    private Host host;
    private PayActivity shop;
    private PayView view;
    private final List<String> messages = new ArrayList<String>();

    @After
    public void tearDown() {
        Host.server().owned.remove(611);
        Host.server().owned.remove(612);
    }

    @Test
    public void shopShowsPricesAndOwnedStateAndMovesFocus() {
        Host.server().owned.add(612);
        openShop();

        assertTrue(new File(shop.getFilesDir(), "pay_config.json").isFile());
        // pay_config's background over the black root
        assertNotNull(((ImageView) shop.findViewById(R.id.buybg)).getDrawable());
        assertTrue(host.screen().getPixel(20, 20) != Color.BLACK);
        // prices 198 / 68 / 68 in digits, level 2 owned, so level 2 and the bundle in _dis art
        HashMap<String, ClipEntity> clips = new TextureFrameJsonParser(shop).parseClipFrame2("buy_ui.json");
        String[] digits = {"price1", "price9", "price8", "prices6", "prices8", "prices6", "prices8"};
        int[] tags = {700, 701, 702, 710, 711, 720, 721};
        for (int i = 0; i < tags.length; i++) {
            assertArt(clips, tags[i], digits[i] + ".png");
        }
        assertArt(clips, 611, "button_buys.png");
        assertArt(clips, 612, "button_buys_dis.png");
        assertEquals("610", view.focus_key);
        assertArt(clips, 610, "button_buy_on.png");

        key("RIGHT");
        assertEquals("611", view.focus_key);
        assertArt(clips, 611, "button_buys_on.png");
        assertArt(clips, 610, "button_buy_dis.png");
        key("RIGHT");
        assertEquals("612", view.focus_key);
        key("DOWN");
        assertEquals("610", view.focus_key);
    }

    @Test
    public void buyLevelShowsQrAndBackClosesIt() {
        openShop();
        key("RIGHT");
        key("ENTER");
        host.frames(2);
        assertEquals("正在启动支付系统", messages.get(0));
        assertQrShown();

        // Back closes the dialog and gives the focus back to level 1
        key("BACK");
        assertSame(shop, host.top());
        assertNull(view.getSpriteByTag(view.TAG_ALIPAY_QR));
        assertNull(view.getSpriteByTag(view.DLG_BTN_1));
        assertEquals("611", view.focus_key);
    }

    @Test
    public void shopRules() {
        openShop();
        key("LEFT");        // 610 -> 612, not open for sale in pay_config.json
        key("ENTER");
        assertEquals("该项目暂未开放购买", host.toast());

        // level 1 bought elsewhere since the shop opened: its order fails with the server's message
        Host.server().owned.add(611);
        key("LEFT");
        key("ENTER");
        host.frames(3);
        assertTrue(messages.contains("无需重复订购"));
        assertEquals(View.GONE, shop.findViewById(R.id.id_loadingLayout).getVisibility());

        // keys work again: Back leaves the shop; the shop again, level 1 owned
        key("BACK");
        assertTrue(host.top() instanceof MainActivity);
        openShopFromMenu();
        key("ENTER");
        assertEquals("购买单品后，无法订购合集", host.toast());
        key("RIGHT");
        key("ENTER");
        assertEquals("本项已开通", host.toast());
    }

    @Test
    public void paidLevelIsBoughtOnceTheShopCloses() {
        openShop();
        key("RIGHT");
        key("ENTER");
        host.frames(2);
        assertQrShown();
        // the user pays by the QR code on their phone (test code only)
        Host.server().owned.add(611);
        key("ENTER");       // paid
        host.frames(6.5);
        assertTrue(host.top() instanceof MainActivity);
        assertTrue(PackData.getIsBuy(RuntimeEnvironment.getApplication(), 611));
    }

    /** signs in through the sign-in page, then buy in the main menu */
    private void openShop() {
        Host.privacyAgreed();
        host = Host.launch();
        host.frames(2);
        key("UP");          // k1 -> login
        key("ENTER");
        host.scan();
        host.frames(2);
        key("DOWN");        // login -> k1
        key("DOWN");        // k1 -> buy
        openShopFromMenu();
    }

    /** Enter on buy: the shop loads, its messages are recorded */
    private void openShopFromMenu() {
        key("ENTER");
        host.frames(3);
        shop = (PayActivity) host.top();
        view = (PayView) shop.gameView;
        messages.clear();
        loadingText().addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                messages.add(s.toString());
            }
        });
    }

    private void assertQrShown() {
        assertSame(shop, host.top());
        assertNotNull(view.getSpriteByTag(view.TAG_ALIPAY_QR));
        assertNotNull(view.getSpriteByTag(view.DLG_BTN_1));
        assertNotNull(view.getSpriteByTag(view.DLG_BTN_2));
        assertEquals("dlg_1", view.focus_key);
    }

    private TextView loadingText() {
        return (TextView) shop.findViewById(R.id.id_loadingText);
    }

    private void key(String name) {
        host.key(name);
        host.frames(0.5);
    }

    private void assertArt(HashMap<String, ClipEntity> clips, int tag, String clip) {
        assertEquals(clip, clips.get(clip).frameRect, ((ClipSprite) view.getSpriteByTag(tag)).getBitmapSrcRect());
    }
}
