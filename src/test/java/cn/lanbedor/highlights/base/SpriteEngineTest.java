/*
 * Exercises SpriteView with a two-colour atlas: setUp files a red and a blue 100x100 clip under
 * the sheet key "ui". Each test then adds sprites, draws frames onto a 1280x720 bitmap cleared to
 * black, and reads pixels to see what was drawn, alongside getSpriteByTag and isDestroyed.
 * Global's scale rates are set to 1 so sprite positions map onto screen pixels one to one.
 * anim_interval is fixed at 3 so animation timing can be counted in draws.
 */
package cn.lanbedor.highlights.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;

import cn.lanbedor.highlights.base.sprite.AnimationSprite;
import cn.lanbedor.highlights.base.sprite.ClipSprite;
import cn.lanbedor.highlights.base.sprite.Sprite;
import cn.lanbedor.highlights.base.sprite.TextSprite;
import cn.lanbedor.highlights.base.sprite.entity.AnimEntity;
import cn.lanbedor.highlights.base.sprite.entity.AnimFrame;
import cn.lanbedor.highlights.base.sprite.entity.ClipEntity;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The sprite engine as the screens use it: an atlas sheet filed through loadClipSetImage, sprites
 * added to a SpriteView, frames drawn onto a 1280x720 canvas as a display would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class SpriteEngineTest {

    private SpriteView view;
    private Bitmap sheet;
    private final Bitmap screen = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);

    @Before
    public void setUp() {
        // These statics are set before the view is built or drawn, keeping sizes unscaled and the
        // animation stepping every third draw.
        Global.g_sx_rate = 1;
        Global.g_sy_rate = 1;
        Global.anim_interval = 3;

        // a 200x100 sheet: left half red ("red.png"), right half blue ("blue.png")
        sheet = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(sheet);
        Paint p = new Paint();
        p.setColor(Color.RED);
        c.drawRect(0, 0, 100, 100, p);
        p.setColor(Color.BLUE);
        c.drawRect(100, 0, 200, 100, p);

        view = new SpriteView(RuntimeEnvironment.getApplication());
        // The sheet goes into the view's bitmap map under the same key that loadClipSetImage is
        // given below.
        view.bitmaps.put("ui", sheet);
        HashMap<String, ClipEntity> clips = new HashMap<String, ClipEntity>();
        clips.put("red.png", clip(0, "red.png", 0));
        clips.put("blue.png", clip(1, "blue.png", 100));
        view.loadClipSetImage(new HashMap<String, Integer>(), clips, "ui");
        // The view is resumed before any test draws.
        view.resume();
    }

    @Test
    public void hiddenOrDestroyedSpritesAreNotDrawn() {
        Sprite frame = view.addClipSprite("red.png", 1, 100, 100, false);
        Sprite gone = view.addClipSprite("blue.png", 2, 300, 100, false);
        TextSprite text = view.addTextSprite("Hello", 3, 500, 150, false, 300);
        // The red clip at x 100..200 covers (150,150) and the blue one at 300..400 covers
        // (350,150). The text is checked only for some bright pixel in its band, since exact glyph
        // pixels are not known.
        drawFrames(1);
        assertEquals(Color.RED, pixel(150, 150));
        assertEquals(Color.BLUE, pixel(350, 150));
        assertTrue(hasLitPixel(new Rect(500, 130, 800, 170)));

        frame.setVisible(false);
        text.setVisible(false);
        view.removeSprite(gone);
        drawFrames(1);
        // Black means nothing was drawn there, because drawFrames clears to black before each
        // draw.
        assertEquals(Color.BLACK, pixel(150, 150));
        assertEquals(Color.BLACK, pixel(350, 150));
        assertFalse(hasLitPixel(new Rect(500, 130, 800, 170)));
        // hidden keeps its place and tag; destroyed is gone
        assertSame(frame, view.getSpriteByTag(1));
        assertNull(view.getSpriteByTag(2));

        frame.setVisible(true);
        drawFrames(1);
        assertEquals(Color.RED, pixel(150, 150));
    }

    @Test
    public void animationStepsEveryAnimIntervalDrawsThenFinishes() {
        // Both sprites share one entity whose two frames are the red and blue halves, so the
        // colour at a sprite's spot shows its current frame.
        AnimEntity entity = new AnimEntity();
        entity.setBitmap(sheet);
        ArrayList<AnimFrame> frames = new ArrayList<AnimFrame>();
        frames.add(clip(0, "a", 0));
        frames.add(clip(1, "b", 100));
        entity.setAnimFrames(frames);
        final int[] finished = new int[2];

        // plays once and is destroyed
        AnimationSprite once = new AnimationSprite(entity, 5, 100, 100, false, false);
        once.addPlayFinishListener(new Runnable() {
            public void run() { finished[0]++; }
        });
        // the exams' horn: plays once, then rests on its first frame until replay()
        AnimationSprite horn = new AnimationSprite(entity, 6, 300, 100, false, false, false);
        horn.addPlayFinishListener(new Runnable() {
            public void run() { finished[1]++; }
        });
        view.addSprite(once);
        view.addSprite(horn);

        // anim_interval 3: draws 1-3 show frame 0, draws 4-6 frame 1
        drawFrames(3);
        assertEquals(Color.RED, pixel(150, 150));
        drawFrames(1);
        assertEquals(Color.BLUE, pixel(150, 150));
        assertEquals(Color.BLUE, pixel(350, 150));
        // Draws 5 and 6 finish frame 1's three draws: once is destroyed at that point, while horn,
        // built with the extra false argument, is not.
        drawFrames(2);
        assertTrue(once.isDestroyed());
        assertFalse(horn.isDestroyed());
        // the listeners are posted, not run inside the draw
        assertEquals(0, finished[0] + finished[1]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, finished[0]);
        assertEquals(1, finished[1]);

        // After six more draws, once is gone from the view so tag 5 no longer resolves, and horn
        // shows its first, red frame again.
        drawFrames(6);
        assertEquals(Color.BLACK, pixel(150, 150));
        assertNull(view.getSpriteByTag(5));
        assertEquals(Color.RED, pixel(350, 150));

        horn.replay();
        // the step falls on the next draw whose count is a multiple of anim_interval
        drawFrames(Global.anim_interval + 1);
        assertEquals(Color.BLUE, pixel(350, 150));
    }

    @Test
    public void tagReplacesEarlierSpriteAndOrdersDrawing() {
        // Adding tag 7 a second time replaces the first sprite, so getSpriteByTag returns the
        // newer one and (150,150) shows blue, not red.
        view.addClipSprite("red.png", 7, 100, 100, false);
        ClipSprite newer = view.addClipSprite("blue.png", 7, 100, 100, false);
        // added in reverse order: the higher tag is still drawn on top where they overlap
        view.addClipSprite("blue.png", 9, 400, 100, false);
        // Red at tag 8 overlaps blue at tag 9 over x 450..500, so blue at (470,150) shows that tag
        // order, not insertion order, decides the top; (520,150) lies under red alone.
        view.addClipSprite("red.png", 8, 450, 100, false);
        // untagged sprites (-1) never replace each other
        view.addClipSprite("red.png", 700, 100, false);
        // Both red sprites are checked below, at (750,150) and (950,150).
        view.addClipSprite("red.png", 900, 100, false);
        drawFrames(1);

        assertSame(newer, view.getSpriteByTag(7));
        assertEquals(Color.BLUE, pixel(150, 150));
        assertEquals(Color.BLUE, pixel(470, 150));
        assertEquals(Color.RED, pixel(520, 150));
        assertEquals(Color.RED, pixel(750, 150));
        assertEquals(Color.RED, pixel(950, 150));
    }

    // a 100x100 frame of the sheet, filled in as TextureFrameJsonParser does
    private static ClipEntity clip(int index, String filename, int x) {
        // The rect is the frame's place on the sheet: x 0 gives the red half and x 100 the blue
        // half, with matching width and height and no rotation.
        ClipEntity clip = new ClipEntity(index);
        clip.setFilename(filename);
        clip.setFrameRect(new Rect(x, 0, x + 100, 100));
        clip.setRotated(false);
        clip.setWidth(100);
        clip.setHeight(100);
        return clip;
    }

    /**
     * Each pass clears to black and draws on a fresh Canvas, so a pixel reflects only the latest
     * draw. Each call is also one draw for the animation counts.
     */
    private void drawFrames(int n) {
        for (int i = 0; i < n; i++) {
            screen.eraseColor(Color.BLACK);
            view.draw(new Canvas(screen));
        }
    }

    private int pixel(int x, int y) {
        return screen.getPixel(x, y);
    }

    /**
     * Scans the rectangle and stops at the first pixel whose red channel exceeds 128; against
     * black, the test takes that as the text having been drawn.
     */
    private boolean hasLitPixel(Rect r) {
        for (int x = r.left; x < r.right; x++) {
            for (int y = r.top; y < r.bottom; y++) {
                if (Color.red(screen.getPixel(x, y)) > 128) {
                    return true;
                }
            }
        }
        return false;
    }
}
