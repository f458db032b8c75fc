package cn.lanbedor.highlights.lesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;

import cn.lanbedor.highlights.Host;
import cn.lanbedor.highlights.base.GameActivity;
import cn.lanbedor.highlights.base.SpriteView;
import cn.lanbedor.highlights.base.action.ActionManager;
import cn.lanbedor.highlights.base.sprite.Sprite;
import cn.lanbedor.highlights.base.sprite.TextSprite;
import cn.lanbedor.highlights.ijkmedia.IjkVideoView;
import cn.lanbedor.highlights.main.CatActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * A free lesson after its download: the video (PlayerActivity) and the exercises
 * (LessonActivity, Exam1View..Exam4View, ReportView), with Exam2's fallback card for a word that
 * its pack's exam json leaves out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Host.SCREEN, shadows = Host.Sounds.class)
public class LessonsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void privacyAgreed() {
        Host.privacyAgreed();
    }

    @Test
    public void videoPlaysPausesResumesAndItsEndOpensTheExercises() {
        play();
        host.press("BACK");
        assertTrue(host.top() instanceof CatActivity);

        PlayerActivity player = play();
        PlayerView view = (PlayerView) player.gameView;
        host.press("ENTER");
        assertTrue(view.isShow);
        assertEquals("resume", view.focus_key);
        assertFalse(video(player).isPlaying());
        host.frames(5.5);   // longer than the stand-in's whole video
        assertSame(player, host.top());

        host.press("ENTER");
        assertFalse(view.isShow);
        assertTrue(video(player).isPlaying());
        host.until(() -> host.top() instanceof LessonActivity, 6);
    }

    @Test
    public void lessonOneExercisesAnsweredWrongThenRightEndInTheReport() throws IOException {
        play();
        // this pack's exam_k json has no entry for words 2 and 3: Exam2 falls back to another word's card
        Files.write(new File(app.getFilesDir(), "k1/exam_k1_1.json").toPath(),
                "{\"exam2\":[{\"answer\":1,\"other\":2}]}".getBytes(StandardCharsets.UTF_8));
        startTest();

        for (int w = 1; w <= 3; w++) {
            answer(Exam1View.class, true);
        }
        for (int w = 1; w <= 3; w++) {
            host.until(() -> ready(Exam2View.class), 8);
            Exam2View exam2 = (Exam2View) lesson().gameView;
            Sprite card1 = exam2.getSpriteByTag(exam2.TAG_PIC1);
            Sprite card2 = exam2.getSpriteByTag(exam2.TAG_PIC2);
            assertTrue("two cards for word " + w, card1 != null && card2 != null && card1.getBitmap() != card2.getBitmap());
            answer(Exam2View.class, w < 3);
        }
        // only the last word was right at the first try: 1 of 6
        report("16 %", 0);
    }

    @Test
    public void lessonSixteenExercisesAnsweredWrongThenRightEndInTheReport() throws IOException {
        play("RIGHT");      // level 2, lesson 16
        startTest();

        // book, pen, desk (voc.json) hide two letters each
        for (int letter = 1; letter <= 6; letter++) {
            answer(Exam4View.class, letter == 1);
        }
        for (int w = 1; w <= 3; w++) {
            for (int chip = 1; chip <= 4; chip++) {
                place(w == 1 && chip == 1);
            }
        }
        // the first word of each exercise was missed once: 4 of 6
        report("66 %", 2);
    }

    /** menu keys, Enter on the level, on its free lesson (download), on it again (video) */
    private PlayerActivity play(String... menuKeys) {
        if (host == null) {
            host = Host.launch();
            host.frames(2);
            for (String key : menuKeys) {
                host.press(key);
            }
            host.press("ENTER");
            host.until(() -> host.top() instanceof CatActivity && ((GameActivity) host.top()).gameView.getParent() != null, 5);
            host.press("ENTER");
            host.until(() -> "下载成功".equals(host.toast()), 5);
        }
        host.press("ENTER");
        final PlayerActivity player = (PlayerActivity) host.top();
        host.until(() -> video(player) != null && video(player).isPlaying(), 5);
        return player;
    }

    /** the pause menu's start test */
    private void startTest() {
        host.press("ENTER");
        host.press("RIGHT");
        assertEquals("skip", ((PlayerView) ((PlayerActivity) host.top()).gameView).focus_key);
        host.press("ENTER");
        assertTrue(host.top() instanceof LessonActivity);
    }

    /** Exam1, 2 or 4: a wrong answer (if asked) plays a wrong sound and stays, a right one a good sound and moves on */
    private void answer(Class<? extends SpriteView> type, boolean wrongFirst) throws IOException {
        host.until(() -> ready(type), 8);
        SpriteView exam = lesson().gameView;
        int word = getField(exam, "cur_word");
        if (wrongFirst) {
            choose(exam, false);
            assertTrue(played("wrong", 3));
            assertEquals(word, (int) getField(exam, "cur_word"));
            assertTrue((Boolean) getField(exam, "keydown_enable"));
        }
        choose(exam, true);
        assertTrue(played("good", 7));
        assertFalse((Boolean) getField(exam, "keydown_enable"));
    }

    private void choose(SpriteView exam, boolean right) {
        int rightIndex = getField(exam, "right_index");
        if ((rightIndex == (int) getField(exam, "cur_selindex")) != right) {
            host.press("RIGHT");
        }
        pool().clearPlayed();
        host.press("ENTER");
    }

    /** Exam3: Enter on the piece that goes next, after a wrong piece if asked */
    private void place(boolean wrongFirst) throws IOException {
        host.until(() -> ready(Exam3View.class), 8);
        Exam3View exam = (Exam3View) lesson().gameView;
        int chip = exam.cur_chip;
        int slot = Arrays.asList(exam.opto).indexOf(chip - 1);
        if (wrongFirst) {
            if (exam.cur_selindex == slot) {
                host.press("DOWN");
            }
            pool().clearPlayed();
            host.press("ENTER");
            assertTrue(played("wrong", 3));
            assertEquals(chip, exam.cur_chip);
        }
        for (int i = 0; i < 3 && exam.cur_selindex != slot; i++) {
            host.press(exam.cur_selindex < slot ? "DOWN" : "UP");
        }
        pool().clearPlayed();
        host.press("ENTER");
        // the last piece plays the word instead
        assertEquals(chip < 4, played("good", 7));
        assertFalse(exam.keydown_enable);
    }

    private void report(String score, int stars) {
        host.until(() -> lesson().gameView instanceof ReportView && ((ReportView) lesson().gameView).keydown_enable, 10);
        ReportView report = (ReportView) lesson().gameView;
        assertEquals(score, ((TextSprite) report.getSpriteByTag(report.TAG_SCORE)).text);
        for (int i = 0; i < 3; i++) {
            assertEquals("star " + (i + 1), i < stars, report.getSpriteByTag(report.TAG_STAR1 + i) != null);
        }
        host.press("ENTER");
        assertTrue(host.top() instanceof CatActivity);
    }

    private LessonActivity lesson() {
        return (LessonActivity) host.top();
    }

    private boolean ready(Class<? extends SpriteView> type) {
        SpriteView view = lesson().gameView;
        // keys are swallowed until the question is set and while a sprite action runs
        return type.isInstance(view) && (Boolean) getField(view, "keydown_enable")
                && !((ActionManager) getField(view, "actionManager")).isActionRunning();
    }

    private static IjkVideoView video(PlayerActivity player) {
        return getField(player, "videoView");
    }

    private ShadowSoundPool pool() {
        SoundPool pool = getField(lesson().gameView.getAudioMediaPlayer(), "mSoundPool");
        return shadowOf(pool);
    }

    /** whether one of the effects <name>1..<name><count>.mp3 (assets) has played */
    private boolean played(String name, int count) throws IOException {
        boolean played = false;
        for (int i = 1; i <= count; i++) {
            // as Host.Sounds names an asset load (left open, as the app leaves it)
            AssetFileDescriptor afd = app.getAssets().openFd(name + i + ".mp3");
            played |= pool().wasPathPlayed("asset@" + afd.getStartOffset() + "+" + afd.getLength());
        }
        return played;
    }
}
