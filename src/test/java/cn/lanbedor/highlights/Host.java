package cn.lanbedor.highlights;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * The host's part, what the TV box and its user do around the app (the app itself is unchanged).
 * A test runs on it as:
 * <pre>
 * &#64;RunWith(RobolectricTestRunner.class)
 * &#64;GraphicsMode(GraphicsMode.Mode.NATIVE)
 * &#64;Config(qualifiers = Host.SCREEN, shadows = Host.Sounds.class)
 * ...  Host host = Host.launch(); host.frames(3); host.key("ENTER"); host.frames(1); ...
 * </pre>
 * <ul>
 * <li>{@link #server()}: the stand-in server, started once per JVM, with http.proxyHost/Port
 * pointed at it. Test code may mark lids owned in its {@code owned} (before or after the launch);
 * they stay owned for the JVM, so a test that marks some removes them when done.</li>
 * <li>{@link #launch()}: starts the launcher activity (MainActivity) as the launcher does.</li>
 * <li>{@link #frames(double)}: time passes, paced to real time as on a device: the top window is
 * drawn every {@link #FRAME_MS} ms of the looper clock, background work runs, sound loads
 * complete, activities the app starts or finishes come and go. An exception on a background
 * thread fails here, as it would crash the app.</li>
 * <li>{@link #key(String)}: a remote key, UP DOWN LEFT RIGHT ENTER BACK, to the top activity.</li>
 * <li>{@link #scan()}: the user approves the sign-in page on their phone: the page in the top
 * activity's WebView navigates to its link, which carries a code.</li>
 * <li>{@link #top()}, {@link #toast()}, {@link #screen()}, {@link #screenshot(File)}: what is
 * seen.</li>
 * </ul>
 * Tests seed and read state through the app's own SharedPreferences and files. {@link Sounds}
 * completes SoundPool loads as a device does; every MediaPlayer data source plays for
 * {@link #MEDIA_MS} ms.
 */
public class Host {
    public static final String SCREEN = "w1280dp-h720dp-land-mdpi";
    public static final int FRAME_MS = 40;
    static final int W = 1280;
    static final int H = 720;
    public static final int MEDIA_MS = 2000;

    private static StandInServer server;

    private final List<Opened> stack = new ArrayList<Opened>();
    private final Bitmap screen = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
    private List<Sounds.Load> loading = new ArrayList<Sounds.Load>();
    private int toastsSeen;
    private volatile Throwable crash;

    /** an activity the host runs, and the request code it was started with (-1: none) */
    private static class Opened {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Opened(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    public static synchronized StandInServer server() {
        if (server == null) {
            try {
                server = StandInServer.start(new File("stubs/server/data"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
        return server;
    }

    /** The privacy overlay was agreed on an earlier start, so it covers nothing. */
    public static void privacyAgreed() {
        RuntimeEnvironment.getApplication().getSharedPreferences("privacy_agree", Context.MODE_PRIVATE)
                .edit().putInt("privacy_agree", 1).commit();
    }

    /** Starts the package's launcher activity from its launcher intent and draws the first frame. */
    public static Host launch() {
        server();
        Host host = new Host();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> host.crash = e);
        Sounds.made.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> media());
        // a TV box has no touch screen: its windows are never in touch mode
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(false);
        host.toastsSeen = ShadowToast.shownToastCount();

        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        host.open(intent, -1);
        return host;
    }

    /**
     * MEDIA_MS of media. At its end a looping player starts over, as in ShadowMediaPlayer, but
     * first drops the ends still scheduled: ShadowMediaPlayer schedules the next end twice after
     * a restart, so a looping player's ends would double every loop until the looper never idles.
     */
    private static ShadowMediaPlayer.MediaInfo media() {
        ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(MEDIA_MS, 0);
        media.events.clear();
        media.scheduleEventAtOffset(MEDIA_MS, (player, shadow) -> {
            shadow.doStop();
            if (player.isLooping()) {
                shadow.setCurrentPosition(0);
                shadow.doStart();
            } else {
                shadow.invokeCompletionListener();
            }
        });
        return media;
    }

    /** the activity on top, or null once the app has finished its last one */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    public void frames(double seconds) {
        long n = Math.max(1, Math.round(seconds * 1000 / FRAME_MS));
        for (long i = 0; i < n; i++) {
            frame();
        }
    }

    public void key(String name) {
        int code;
        switch (name) {
            case "UP": code = KeyEvent.KEYCODE_DPAD_UP; break;
            case "DOWN": code = KeyEvent.KEYCODE_DPAD_DOWN; break;
            case "LEFT": code = KeyEvent.KEYCODE_DPAD_LEFT; break;
            case "RIGHT": code = KeyEvent.KEYCODE_DPAD_RIGHT; break;
            case "ENTER": code = KeyEvent.KEYCODE_DPAD_CENTER; break;
            case "BACK": code = KeyEvent.KEYCODE_BACK; break;
            default: throw new IllegalArgumentException("no such key: " + name);
        }
        Activity top = top();
        if (top == null) {
            return;   // the app has exited: the key goes to the launcher
        }
        long now = SystemClock.uptimeMillis();
        if (!top.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))) {
            moveFocus(top.getWindow().getDecorView(), code);
        }
        top.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
    }

    /** a key, then 0.3 s: the views drop a key within 200 ms of the last one */
    public void press(String name) {
        key(name);
        frames(0.3);
    }

    /** time passes until done holds; fails after the given seconds */
    public void until(BooleanSupplier done, double seconds) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i >= seconds * 10) {
                throw new AssertionError("still waiting after " + seconds + " s");
            }
            frames(0.1);
        }
    }

    /** a D-pad key no view took moves the focus, as the window's ViewRootImpl does */
    private static void moveFocus(View decor, int code) {
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        View focused = decor.findFocus();
        if (direction == 0 || focused == null) {
            return;
        }
        View next = focused.focusSearch(direction);
        if (next != null && next != focused) {
            next.requestFocus(direction);
        }
    }

    /** the text of the latest toast shown since the last call, or null */
    public String toast() {
        int shown = ShadowToast.shownToastCount();
        if (shown == toastsSeen) {
            return null;
        }
        toastsSeen = shown;
        return ShadowToast.getTextOfLatestToast();
    }

    /** the last frame drawn */
    public Bitmap screen() {
        return screen;
    }

    public void screenshot(File png) {
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The page the top activity's WebView shows is fetched (as the WebView fetched it) and the
     * WebView navigates to the page's link: its WebViewClient may take the navigation over, else
     * the WebView loads it.
     */
    public void scan() {
        WebView web = find(top().getWindow().getDecorView(), WebView.class);
        String page;
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        if (!link.find()) {
            throw new IllegalStateException("no link on the page: " + page);
        }
        final Uri url = Uri.parse(link.group(1));
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request)) {
            web.loadUrl(url.toString());
        }
    }

    private void frame() {
        long start = System.nanoTime();
        follow();
        draw();
        // sound loads made before the previous frame complete now, a frame or two after the load
        List<Sounds.Load> done = loading;
        loading = Sounds.drain();
        for (Sounds.Load load : done) {
            load.complete();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
        follow();
        if (crash != null) {
            throw new RuntimeException("the app crashed on a background thread", crash);
        }
        long left = FRAME_MS - (System.nanoTime() - start) / 1000000;
        if (left > 0) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** starts the activities the app started, finishes those it finished */
    private void follow() {
        if (stack.isEmpty()) {
            return;
        }
        ShadowActivity shadow = shadowOf(top());
        List<ShadowActivity.IntentForResult> started = new ArrayList<ShadowActivity.IntentForResult>();
        for (ShadowActivity.IntentForResult s = shadow.getNextStartedActivityForResult(); s != null;
                s = shadow.getNextStartedActivityForResult()) {
            started.add(0, s);   // handed out newest first
        }
        for (ShadowActivity.IntentForResult s : started) {
            Opened below = stack.get(stack.size() - 1);
            below.controller.pause();
            open(s.intent, s.requestCode);
            below.controller.stop();
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Opened o = stack.get(i);
            if (!o.activity().isFinishing()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            if (wasTop) {
                o.controller.pause();
                if (!stack.isEmpty()) {
                    Opened below = stack.get(stack.size() - 1);
                    below.controller.restart();
                    if (o.requestCode >= 0) {
                        ShadowActivity result = shadowOf(o.activity());
                        shadowOf(below.activity()).callOnActivityResult(o.requestCode, result.getResultCode(),
                                result.getResultIntent());
                    }
                    below.controller.resume();
                }
                o.controller.stop();
            }
            o.controller.destroy();
        }
    }

    /**
     * As ActivityController.setup(), with the first frame drawn once the activity has resumed, as
     * a display does, before the looper runs what the app's threads posted meanwhile.
     */
    private void open(Intent intent, int requestCode) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent)
                .create().start().postCreate(null).resume();
        stack.add(new Opened(controller, requestCode));
        draw();
        controller.visible().topActivityResumed(true).windowFocusChanged(true);
    }

    /** the top activity's window, and the windows (dialogs) it shows over it */
    private void draw() {
        screen.eraseColor(Color.BLACK);
        Activity top = top();
        if (top == null) {
            return;
        }
        Canvas canvas = new Canvas(screen);
        drawWindow(canvas, top.getWindow().getDecorView(), top.getWindow().getAttributes());
        Object token = top.getWindow().getAttributes().token;
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
            if (root != top.getWindow().getDecorView() && root.getVisibility() == View.VISIBLE
                    && lp.type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION && lp.token == token) {
                drawWindow(canvas, root, lp);
            }
        }
    }

    private void drawWindow(Canvas canvas, View root, WindowManager.LayoutParams lp) {
        if (root.getViewRootImpl() == null) {
            // not added to the window manager yet: its content, which fills the full-screen window
            root = root.findViewById(android.R.id.content);
        }
        if (root.getWidth() == 0) {
            root.measure(spec(lp.width, W), spec(lp.height, H));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
            canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
        }
        Rect at = new Rect();
        Gravity.apply(lp.gravity, root.getWidth(), root.getHeight(), new Rect(0, 0, W, H), lp.x, lp.y, at);
        canvas.save();
        canvas.translate(at.left, at.top);
        root.draw(canvas);
        canvas.restore();
    }

    private static int spec(int size, int screenSize) {
        if (size == ViewGroup.LayoutParams.MATCH_PARENT) {
            return View.MeasureSpec.makeMeasureSpec(screenSize, View.MeasureSpec.EXACTLY);
        }
        if (size == ViewGroup.LayoutParams.WRAP_CONTENT) {
            return View.MeasureSpec.makeMeasureSpec(screenSize, View.MeasureSpec.AT_MOST);
        }
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * SoundPool as a device runs it: every load, from a path or from an AssetFileDescriptor (which
     * Robolectric's SoundPool answers with 0), gets a sample id, and the host completes it a frame
     * later through the pool's load listener. A released pool reports nothing.
     */
    @Implements(SoundPool.class)
    public static class Sounds extends ShadowSoundPool {
        static final List<Load> made = Collections.synchronizedList(new ArrayList<Load>());

        @RealObject
        SoundPool pool;
        private volatile SoundPool.OnLoadCompleteListener listener;
        private volatile boolean released;

        class Load {
            final int id;

            Load(int id) {
                this.id = id;
            }

            void complete() {
                SoundPool.OnLoadCompleteListener l = listener;
                if (!released && l != null) {
                    l.onLoadComplete(pool, id, 0);
                }
            }
        }

        static List<Load> drain() {
            synchronized (made) {
                List<Load> loads = new ArrayList<Load>(made);
                made.clear();
                return loads;
            }
        }

        @Override
        @Implementation
        protected int load(String path, int priority) {
            int id = super.load(path, priority);
            made.add(new Load(id));
            return id;
        }

        @Implementation
        protected int load(AssetFileDescriptor afd, int priority) {
            return load("asset@" + afd.getStartOffset() + "+" + afd.getLength(), priority);
        }

        @Override
        @Implementation
        protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
            super.setOnLoadCompleteListener(listener);
            this.listener = listener;
        }

        @Implementation
        protected void release() {
            released = true;
        }
    }
}
