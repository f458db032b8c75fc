/*
 * Stand-in for the servers the app calls, which can't be had here:
 * - the app's own servers: the files under highlights/ (www./dl.lesson-host.example) and
 *   apiv3.aspx (api.example, www.app-backend.example, pay-api.example, api.highlights.example),
 * - WeChat sign-in: api.weixin.qq.com sns/oauth2/access_token and sns/userinfo, and the sign-in page
 *   highlights/login/index.html,
 * - billing, which answers unpaid: no request makes a lid owned, only test code writes `owned`.
 * Test code only (JDK com.sun.net.httpserver), listening on 127.0.0.1. The app reaches it through the
 * JVM proxy settings (http.proxyHost/http.proxyPort), so a request carries the app's full URL: it
 * routes on path and query and ignores the host. Files come from the data folder; a folder
 * highlights/X/ is served zipped as highlights/X.zip; anything else is a 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInServer {
    static final String HOST = "http://www.lesson-host.example";
    static final Map<Integer, Integer> PRICES = new LinkedHashMap<Integer, Integer>();   // lid -> price
    static final Map<Integer, String> NAMES = new HashMap<Integer, String>();             // lid -> product
    static {
        PRICES.put(610, 198); NAMES.put(610, "全部课程");
        PRICES.put(611, 68);  NAMES.put(611, "第一级课程");
        PRICES.put(612, 68);  NAMES.put(612, "第二级课程");
        PRICES.put(613, 68);  NAMES.put(613, "第三级课程");
        PRICES.put(614, 68);  NAMES.put(614, "第四级课程");
    }

    /** lids owned (610 all levels, 611..614 level 1..4). Only test code writes it. */
    public final Set<Integer> owned = ConcurrentHashMap.newKeySet();
    /** the pay channel func 23 answers: "0", the app's own QR payment. Only test code writes it. */
    public volatile String channel = "0";
    /** openids whose session request (func 1) is refused. Only test code writes it. */
    public final Set<String> refused = ConcurrentHashMap.newKeySet();

    private final File dataDir;
    private final HttpServer server;
    // Requests run on a pool (a download's first GET may be left unread while its second comes), so
    // the state below is touched only under the server's lock.
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Random random = new Random();
    public final String openid = "o" + hex();                                 // the one WeChat user who scans
    private final Set<String> codes = new HashSet<String>();                  // codes the sign-in page gave out
    private final Map<String, String> tokens = new HashMap<String, String>(); // access_token -> openid
    private final Map<String, String> sessions = new HashMap<String, String>();  // openid -> session
    private final Map<String, String> createIds = new HashMap<String, String>(); // session -> id
    private final Map<String, String> orders = new HashMap<String, String>();    // session:lid -> pending order
    private int nextId = 10001;

    private StandInServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public static StandInServer start(File dataDir) throws IOException {
        return new StandInServer(dataDir);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdown();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath();
            Map<String, String> q = query(uri.getRawQuery());
            if (path.endsWith("/apiv3.aspx") && "12".equals(q.get("func"))) {
                if (pending(q.get("se"), num(q.get("lid")))) {
                    sendFile(ex, new File(dataDir, "qr.png"));
                } else {
                    send(ex, 404, "text/plain", "not found");
                }
            } else if (path.endsWith("/apiv3.aspx")) {
                send(ex, 200, "text/plain; charset=utf-8", apiv3(q));
            } else if (path.equals("/sns/oauth2/access_token")) {
                send(ex, 200, "application/json; charset=utf-8", accessToken(q.get("code")));
            } else if (path.equals("/sns/userinfo")) {
                send(ex, 200, "application/json; charset=utf-8", userInfo(q.get("access_token"), q.get("openid")));
            } else if (path.equals("/highlights/login/index.html")) {
                send(ex, 200, "text/html; charset=utf-8", loginPage(uri, ex.getRequestHeaders().getFirst("Host")));
            } else if (path.startsWith("/highlights/") && !path.contains("..")) {
                sendFile(ex, new File(dataDir, path));
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } finally {
            ex.close();
        }
    }

    /** func 12 serves the QR image to pay the session's pending order of that lid */
    private synchronized boolean pending(String se, int lid) {
        return orders.containsKey(se + ":" + lid);
    }

    private synchronized String apiv3(Map<String, String> q) {
        String func = String.valueOf(q.get("func"));
        String se = q.get("se");
        int lid = num(q.get("lid"));
        switch (func) {
            case "1":   // openid -> session; the same openid keeps its session
                String id = q.get("openid");
                if (id == null) return "err:miss para";
                if (refused.contains(id)) return "err:refused";
                if (!sessions.containsKey(id)) {
                    String s = hex();
                    sessions.put(id, s);
                    createIds.put(s, String.valueOf(nextId++));
                }
                return sessions.get(id);
            case "24":  // session -> id shown as signed in
                return createIds.containsKey(se) ? createIds.get(se) : "err:session";
            case "22":  // buy list
                if (!createIds.containsKey(se)) return "err:session";
                StringBuilder sb = new StringBuilder("{\"data\":[");
                for (int l : PRICES.keySet()) {
                    if (l > 610) sb.append(',');
                    sb.append("{\"lid\":").append(l).append(",\"buy\":").append(bought(l) ? 1 : 0)
                            .append(",\"price\":").append(PRICES.get(l)).append('}');
                }
                return sb.append("]}").toString();
            case "15":  // order
                if (se == null || !PRICES.containsKey(lid)) return "err:miss para";
                if (!createIds.containsKey(se)) return "err:session";
                if (bought(lid) || (lid == 610 && !owned.isEmpty())) return "err:DUP";
                String order = "HL" + (nextId++);
                orders.put(se + ":" + lid, order);
                return "{order:" + order + "},{desp:" + NAMES.get(lid) + "},{price:" + PRICES.get(lid) + "}";
            case "23":  // pay channel: no vendor channel here, so the app's own QR payment
                return channel;
            case "11":  // video URL: the first lesson of a level is free, else its level (or 610) owned
                int cid = num(q.get("cid"));
                if (lid < 611 || lid > 614 || cid < 1 || cid > 15) return "err:miss para";
                if (cid != 1 && !bought(lid)) return "err:nobuy";
                return HOST + "/highlights/video.mp4?lid=" + lid + "&cid=" + cid;
            default:
                return "err:func";
        }
    }

    /** 610 counts for every level, as CatView looks only at 611..614 */
    private boolean bought(int lid) {
        return owned.contains(lid) || (lid > 610 && owned.contains(610));
    }

    private synchronized String accessToken(String code) {
        if (code == null || !codes.remove(code)) return "{\"errcode\":40029,\"errmsg\":\"invalid code\"}";
        String token = hex();
        tokens.put(token, openid);
        return "{\"access_token\":\"" + token + "\",\"expires_in\":7200,\"refresh_token\":\"" + hex()
                + "\",\"openid\":\"" + openid + "\",\"scope\":\"snsapi_login\",\"unionid\":\"u" + openid + "\"}";
    }

    private synchronized String userInfo(String token, String id) {
        if (token == null || id == null || !id.equals(tokens.get(token))) {
            return "{\"errcode\":40001,\"errmsg\":\"invalid credential\"}";
        }
        return "{\"openid\":\"" + id + "\",\"nickname\":\"小明\",\"sex\":1,\"province\":\"\",\"city\":\"\","
                + "\"country\":\"CN\",\"headimgurl\":\"" + HOST + "/highlights/img/avatar.png\","
                + "\"privilege\":[],\"unionid\":\"u" + id + "\"}";
    }

    /** The page the user scans; its link is where the page goes after the scan: itself with a code. */
    private synchronized String loginPage(URI uri, String hostHeader) {
        String code = hex();
        codes.add(code);
        String self = (uri.getHost() != null ? "http://" + uri.getHost() : "http://" + hostHeader) + uri.getPath();
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>微信登录</title></head>\n<body>\n"
                + "<p>请用微信扫一扫登录</p>\n<p><a href=\"" + self + "?code=" + code + "\">已扫码，确认登录</a></p>\n"
                + "</body></html>\n";
    }

    private void sendFile(HttpExchange ex, File f) throws IOException {
        String name = f.getName();
        String type = name.endsWith(".json") ? "application/json; charset=utf-8"
                : name.endsWith(".png") ? "image/png"
                : name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".zip") ? "application/zip" : "application/octet-stream";
        File folder = new File(f.getParentFile(), name.replaceAll("\\.zip$", ""));
        if (f.isFile()) {
            send(ex, 200, type, Files.readAllBytes(f.toPath()));
        } else if (name.endsWith(".zip") && folder.isDirectory()) {
            send(ex, 200, type, zip(folder));
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    /** the folder's files as flat zip entries */
    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (!file.isFile()) continue;
            zip.putNextEntry(new ZipEntry(file.getName()));
            zip.write(Files.readAllBytes(file.toPath()));
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** raw parameters, as the app sends them unencoded; an empty value counts as missing */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0 && i < pair.length() - 1) q.put(pair.substring(0, i), pair.substring(i + 1));
        }
        return q;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String hex() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }
}
