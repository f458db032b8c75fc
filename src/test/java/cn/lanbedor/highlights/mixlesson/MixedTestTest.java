package cn.lanbedor.highlights.mixlesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.preference.PreferenceManager;

import cn.lanbedor.highlights.Host;
import cn.lanbedor.highlights.R;
import cn.lanbedor.highlights.base.SpriteView;
import cn.lanbedor.highlights.base.TextureFrameJsonParser;
import cn.lanbedor.highlights.base.sprite.TextSprite;
import cn.lanbedor.highlights.main.MainActivity;
import cn.lanbedor.highlights.main.VocActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The mixed test (exercise button on the main menu): ten questions over five downloaded packs, the
 * report, again and review; and the toast with fewer than five packs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Host.SCREEN, shadows = Host.Sounds.class)
public class MixedTestTest {
    // (exam1, exam2) of lessons 1-5 in lesson.json
    static final int[][] TYPES = {{1, 2}, {2, 3}, {4, 1}, {1, 3}, {2, 4}};

    private Host host;
    private Bitmap examUi;
    private TextureFrameJsonParser parser;

    @Before
    public void agreed() {
        Host.privacyAgreed();
    }

    @After
    public void notOwned() {
        Host.server().owned.remove(611);
    }

    /**
     * Take the test (with one wrong answer on each kind of question), again (the same ten questions
     * from a zero score), then review. Two full runs: the jobs follow one another on the report.
     */
    @Test
    public void takeTheTestThenAgainThenReview() {
        // level 1 bought: sign in, then download lessons 1-5 from level 1's catalogue
        Host.server().owned.add(611);
        host = Host.launch();
        host.frames(2);
        host.key("UP");
        host.frames(0.5);
        host.key("ENTER");
        host.frames(1);
        host.scan();
        host.frames(2);
        host.key("DOWN");
        host.frames(0.5);
        host.key("ENTER");
        host.frames(1.5);
        for (int i = 0; i < 5; i++) {
            if (i > 0) {
                host.key("RIGHT");
                host.frames(0.3);
            }
            host.key("ENTER");
            String toast = null;
            for (int t = 0; t < 50 && toast == null; t++) {
                host.frames(0.1);
                toast = host.toast();
            }
            assertEquals("下载成功", toast);
            host.frames(0.3);   // keys within 200 ms of the last one are dropped
        }
        host.key("BACK");
        host.frames(1);
        MixLessonActivity mix = openTest();

        List<String> first = play(mix, true);
        // slot types: slot 2k is its lesson's exam1, slot 2k+1 its exam2; five lessons, two slots each
        Set<String> kinds = new HashSet<String>();
        Set<Integer> lessons = new HashSet<Integer>();
        for (int i = 0; i < 10; i++) {
            String[] q = first.get(i).split(":");
            int lesson = Integer.parseInt(q[1]);
            assertEquals(first.get(i), "MixExam" + TYPES[lesson - 1][i % 2] + "View", q[0]);
            assertEquals(first.get(i - i % 2).split(":")[1], q[1]);
            kinds.add(q[0]);
            lessons.add(lesson);
        }
        assertEquals(4, kinds.size());
        assertEquals(5, lessons.size());
        // scoring: 6 of 10 right at the first try give 60 % and 6*3/10 = 1.8, 1 star
        assertReport(mix, "60 %", 1);

        // again: the report's first button, focused
        host.key("ENTER");
        assertEquals(first, play(mix, false));
        // all right from a zero score (not 6 + 10)
        assertReport(mix, "100 %", 3);

        // review: the second button
        host.key("RIGHT");
        host.frames(0.5);
        host.key("ENTER");
        host.frames(1);
        assertTrue(host.top() instanceof VocActivity);
        assertTrue(mix.isDestroyed());
    }

    @Test
    public void fewerThanFivePacksShowsToastAndNoTest() {
        // four lessons downloaded
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(
                RuntimeEnvironment.getApplication()).edit();
        for (int n = 1; n <= 4; n++) {
            prefs.putBoolean("canReadPack" + n, true);
        }
        prefs.commit();
        host = Host.launch();
        host.frames(2);
        enterExercise();
        host.frames(0.5);
        assertEquals("需完成5个课程才能开启", host.toast());
        assertTrue(host.top() instanceof MainActivity);
    }

    /** From the main menu (k1 focused): the exercise button, then the first question shown. */
    private MixLessonActivity openTest() {
        enterExercise();
        return (MixLessonActivity) host.top();
    }

    /** From the main menu (k1 focused): Enter on the exercise button. */
    private void enterExercise() {
        host.key("RIGHT");
        host.frames(0.5);
        host.key("RIGHT");
        host.frames(0.5);
        host.key("DOWN");
        host.frames(0.5);
        host.key("ENTER");
        host.frames(0.5);
    }

    /**
     * Answers the ten questions as they come, checking each badge; with wrongs, the first question
     * of each kind first gets a wrong answer. Returns "view:lesson:word" per question.
     */
    private List<String> play(MixLessonActivity mix, boolean wrongs) {
        List<String> seen = new ArrayList<String>();
        Set<Class<?>> wrongDone = new HashSet<Class<?>>();
        for (int n = 1; n <= 10; n++) {
            SpriteView q = ready(mix);
            seen.add(q.getClass().getSimpleName() + ":" + get(q, "lesson") + ":" + get(q, "cur_word"));
            assertBadge(n);
            if (wrongs && wrongDone.add(q.getClass())) {
                int score = mix.score;
                if (q instanceof MixExam3View) {
                    moveTo(q, pieceSlot(q) == 0 ? 1 : 0);
                } else {
                    moveTo(q, 1 - (Integer) get(q, "right_index"));
                }
                host.key("ENTER");
                // the wrong answer stays on the question (longer than a right answer's wait)
                host.frames(wrongDone.size() == 1 ? 3 : 0.25);
                assertSame(q, mix.gameView);
                assertEquals(score, mix.score);
            }
            for (int t = 0; mix.gameView == q; t++) {
                assertTrue("question " + n + " ends", t < 100);
                if ((Boolean) get(q, "keydown_enable")) {
                    moveTo(q, q instanceof MixExam3View ? pieceSlot(q) : (Integer) get(q, "right_index"));
                    host.key("ENTER");
                }
                host.frames(0.25);
            }
        }
        return seen;
    }

    /** the question (or report) view once it is shown and takes keys */
    private SpriteView ready(MixLessonActivity mix) {
        for (int i = 0; i < 100; i++) {
            SpriteView v = mix.gameView;
            if (v != null && v.isFocused() && (Boolean) get(v, "keydown_enable")) {
                host.frames(0.1);
                return v;
            }
            host.frames(0.1);
        }
        throw new AssertionError("no view ready: " + mix.gameView);
    }

    /** the slot (0-3) of the puzzle piece to place next */
    private static int pieceSlot(SpriteView q) {
        Integer[] opto = (Integer[]) get(q, "opto");
        for (int i = 0; i < 4; i++) {
            if (opto[i] == (Integer) get(q, "cur_chip") - 1) {
                return i;
            }
        }
        throw new AssertionError();
    }

    /** moves the frame to the option: RIGHT toggles two options, DOWN/UP walk the puzzle pieces */
    private void moveTo(SpriteView q, int option) {
        int at;
        while ((at = (Integer) get(q, "cur_selindex")) != option) {
            host.key(!(q instanceof MixExam3View) ? "RIGHT" : at < option ? "DOWN" : "UP");
            host.frames(0.25);
        }
    }

    /** the badge shows num<n>: every opaque pixel of that clip of exam_ui is on the screen */
    private void assertBadge(int n) {
        if (examUi == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_4444;
            examUi = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(),
                    R.drawable.exam_ui, options);
            parser = new TextureFrameJsonParser(RuntimeEnvironment.getApplication());
        }
        Rect f = parser.parseClipFrame2("exam_ui.json").get("num" + n + ".png").frameRect;
        int left = 940 - f.width() / 2;
        int top = 39 - f.height() / 2;
        for (int x = 0; x < f.width(); x++) {
            for (int y = 0; y < f.height(); y++) {
                int p = examUi.getPixel(f.left + x, f.top + y);
                if (p >>> 24 == 255) {
                    assertEquals("badge " + n, p, host.screen().getPixel(left + x, top + y));
                }
            }
        }
    }

    private void assertReport(MixLessonActivity mix, String percent, int stars) {
        MixReportView report = (MixReportView) ready(mix);
        assertEquals(percent, ((TextSprite) report.getSpriteByTag(report.TAG_SCORE)).text);
        for (int i = 0; i < 3; i++) {
            assertEquals(i < stars, report.getSpriteByTag(21 + i) != null);
        }
    }

    /** a field of the view or of the lesson view it extends */
    private static Object get(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }
}
