package cn.lanbedor.highlights.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.lanbedor.highlights.Host;
import cn.lanbedor.highlights.R;
import cn.lanbedor.highlights.constant.PackData;
import cn.lanbedor.highlights.util.SharedDataUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.StandInServer;

/**
 * A pay channel answer (func=23) that builds a vendor class: the vendor answers unpaid, and the
 * shop is usable again with nothing bought. The stand-in server is told to answer func=23 with the
 * vendor's token.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Host.SCREEN, shadows = Host.Sounds.class)
public class PayChannelTest {

    @Test
    public void vendorChannelsAnswerUnpaidAndGiveTheShopBack() throws IOException {
        StandInServer server = Host.server();
        Context app = RuntimeEnvironment.getApplication();
        Host.privacyAgreed();
        // signed in: a session and its id, as the sign-in stores them
        String session = read("http://api.example/apiv3.aspx?func=1&openid=paytest");
        SharedDataUtil.setSession(session, app);
        SharedDataUtil.setCreateID(read("http://api.example/apiv3.aspx?func=24&se=" + session), app);

        Host host = Host.launch();
        host.frames(2);
        host.key("DOWN");       // k1 -> buy
        host.frames(0.5);
        host.key("ENTER");
        host.frames(3);
        PayActivity shop = (PayActivity) host.top();
        PayView view = (PayView) shop.gameView;
        host.key("RIGHT");      // 610 -> 611
        host.frames(0.5);
        assertEquals("611", view.focus_key);

        // a callback channel (MiPay), then one answering through onActivityResult (DangbeiPay)
        for (String token : new String[] {"ipvm", "ipvqt19"}) {
            server.channel = token;
            host.key("ENTER");
            host.frames(1);
            TextView message = (TextView) shop.findViewById(R.id.id_loadingText);
            assertEquals(token, "支付失败", message.getText().toString());
            host.frames(2.5);

            assertSame(token, shop, host.top());
            assertFalse(token, view.ispaying);
            assertTrue(token, view.cankeydown);
            assertEquals(token, View.GONE, shop.findViewById(R.id.id_loadingLayout).getVisibility());
            assertFalse(token, view.bought611);
            assertFalse(token, PackData.getIsBuy(shop, 611));
        }
        // the keys move the focus again
        host.key("LEFT");
        host.frames(0.5);
        assertEquals("610", view.focus_key);
    }

    @After
    public void tearDown() {
        Host.server().channel = "0";
    }

    private static String read(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
