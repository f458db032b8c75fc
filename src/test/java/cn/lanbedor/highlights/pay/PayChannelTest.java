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

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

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
 * shop is usable again with nothing bought. The stand-in server always answers the app's own QR
 * channel, so a small proxy in front of it answers func=23 with the vendor's token.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Host.SCREEN, shadows = Host.Sounds.class)
public class PayChannelTest {

    private HttpServer channelProxy;
    private volatile String channel;

    @Test
    public void vendorChannelsAnswerUnpaidAndGiveTheShopBack() throws IOException {
        StandInServer server = Host.server();
        startChannelProxy(server);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("privacy_agree", Context.MODE_PRIVATE).edit().putInt("privacy_agree", 1).commit();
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
        for (String token : new String[] {"ipvh1", "ipvj", "ipvqt76", "ipvm", "ipvqt19"}) {
            channel = token;
            host.key("ENTER");
            host.frames(1);
            TextView message = (TextView) shop.findViewById(R.id.id_loadingText);
            System.out.println("MSG " + token + " " + message.getText() + " " + shop.findViewById(R.id.id_loadingLayout).getVisibility() + " top=" + host.top());
            host.frames(2.5);

            assertSame(token, shop, host.top());
            assertFalse(token, view.ispaying);
            assertTrue(token, view.cankeydown);
            assertEquals(token, View.GONE, shop.findViewById(R.id.id_loadingLayout).getVisibility());
            assertFalse(token, view.bought611);
            assertFalse(token, PackData.getIsBuy(shop, 611));
        }
        assertTrue(server.owned.isEmpty());
        // the keys move the focus again
        host.key("LEFT");
        host.frames(0.5);
        assertEquals("610", view.focus_key);
    }

    @After
    public void tearDown() {
        if (channelProxy != null) {
            channelProxy.stop(0);
            System.setProperty("http.proxyPort", String.valueOf(Host.server().port()));
        }
    }

    /** the app's proxy: answers func=23 with {@link #channel}, passes every other request to the stand-in */
    private void startChannelProxy(final StandInServer server) throws IOException {
        channelProxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        channelProxy.setExecutor(Executors.newCachedThreadPool());
        channelProxy.createContext("/", (HttpExchange ex) -> {
            byte[] body;
            int status = 200;
            if (String.valueOf(ex.getRequestURI().getQuery()).contains("func=23")) {
                body = channel.getBytes(StandardCharsets.UTF_8);
            } else {
                HttpURLConnection c = (HttpURLConnection) ex.getRequestURI().toURL()
                        .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.port())));
                status = c.getResponseCode();
                try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                    body = in.readAllBytes();
                }
                ex.getResponseHeaders().set("Content-Type", c.getContentType());
            }
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        channelProxy.start();
        System.setProperty("http.proxyPort", String.valueOf(channelProxy.getAddress().getPort()));
    }

    private static String read(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
