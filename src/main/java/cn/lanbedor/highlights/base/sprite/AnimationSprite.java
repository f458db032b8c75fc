/*
 * Plays a frame animation cut from one shared bitmap. Each AnimFrame picks a source rectangle, and
 * the size getters and getBitmapSrcRect all read the frame at index clip, so Sprite's drawing
 * shows the current frame. afterDraw advances clip on a fixed frame cadence, then wraps, repeats
 * up to loopCount passes, or ends the run. A finished run destroys or pauses the sprite depending
 * on lastremove and posts any finish listener through a Handler.
 */
package cn.lanbedor.highlights.base.sprite;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;

import cn.lanbedor.highlights.base.Global;
import cn.lanbedor.highlights.base.sprite.entity.AnimEntity;
import cn.lanbedor.highlights.base.sprite.entity.AnimFrame;

import java.util.List;

public class AnimationSprite extends Sprite {

    /**
     * Number of frames, fixed from the entity at construction; clip runs from 0 up to segment - 1.
     */
    private int segment = 1;
    private int clip = 0;
    private boolean loop = false;
    private List<AnimFrame> animFrames = null;

    Matrix matrix = new Matrix();

    private Runnable destroyListener = null;

    private boolean pause = false;
    /**
     * Passes to play before finishing when loop is false; reset to 1 after each finished run.
     */
    private int loopCount = 1;
    private int loopIndex = 0;
    /**
     * True destroys the sprite when the run ends; false keeps it, paused on the first frame.
     */
    private boolean lastremove = true;

    /**
     * Same as the next constructor with lastRemove true; x and y mark the center when isCenter,
     * else the top-left corner.
     */
    public AnimationSprite(AnimEntity entity, int zOrder, float x, float y, boolean isCenter, boolean isLoop)
    {
        super(entity.getBitmap(), zOrder);

        this.animFrames = entity.animFrames;

        this.segment = entity.animFrames.size();
        this.loop = isLoop;
        this.loopIndex = 0;
        this.lastremove = true;

        if (isCenter) {
            setAnchor(0.5f, 0.5f);
            moveTo(x, y);
        }
        else {
            setAnchor(0.0f, 0.0f);
            moveTo(x, y);
        }
    }

    public AnimationSprite(AnimEntity entity, int zOrder, float x, float y, boolean isCenter, boolean isLoop, boolean lastRemove)
    {
        super(entity.getBitmap(), zOrder);

        this.animFrames = entity.animFrames;

        this.segment = entity.animFrames.size();
        this.loop = isLoop;
        this.loopIndex = 0;
        this.lastremove = lastRemove;

        if (isCenter) {
            setAnchor(0.5f, 0.5f);
            moveTo(x, y);
        }
        else {
            setAnchor(0.0f, 0.0f);
            moveTo(x, y);
        }
    }

    @Override
    public float getWidth()
    {
        if (getBitmap() != null) {
            // Current frame size scaled to screen; e.g. a 100 px frame with g_sx_rate 1.5 and
            // logic_scale 2 gives 300.
            return animFrames.get(clip).getWidth() * Global.g_sx_rate * logic_scale;
        } else {
            return 0;
        }
    }

    @Override
    public float getHeight()
    {
        if (getBitmap() != null) {
            return animFrames.get(clip).getHeight() * Global.g_sy_rate * logic_scale;
        } else {
            return 0;
        }
    }

    @Override
    public float getSrcWidth() {
        if (getBitmap() != null) {
            return animFrames.get(clip).getWidth();
        } else {
            return 0;
        }
    }

    @Override
    public float getSrcHeight() {
        if (getBitmap() != null) {
            return animFrames.get(clip).getHeight();
        } else {
            return 0;
        }
    }

    @Override
    public Rect getBitmapSrcRect()
    {
        return animFrames.get(clip).frameRect;
    }

    @Override
    public void onDraw(Canvas canvas, Paint paint, View v) {
        if (this.animFrames != null && animFrames.get(clip).rotated) {
            super.onDraw(canvas, paint, v);
        } else {
            super.onDraw(canvas, paint, v);
        }
    }

    @Override
    protected void afterDraw(Canvas canvas, Paint paint, View v)
    {
        // Advances once each time getFrame() is a multiple of Global.anim_interval; when paused
        // clip stays put but the end check below still runs.
        if (!isDestroyed() && (getFrame() % Global.anim_interval) == 0)
        {
            if (!pause) {
                clip++;
            }

            if (clip >= segment)
            {
                if (loop) {
                    clip = 0;
                } else {
                    // Each pass that reaches the end counts once; with loopCount 2 the first end
                    // resets clip to 0 and the second finishes the run.
                    loopIndex++;

                    if (loopIndex >= loopCount)
                    {
                        if (lastremove){

                            destroy();

                            if (destroyListener != null)
                            {
                                // Posting defers the listener until after this draw pass returns;
                                // Handler() binds to the calling thread's Looper.
                                Handler handler = new Handler();
                                handler.post(destroyListener);
                            }

                            // Counters and clip go back to defaults, so any later run needs
                            // setLoopCount again and size queries read the first frame.
                            clip = 0;
                            loopIndex = 0;
                            loopCount = 1;
                        }
                        else
                        {
                            if (destroyListener != null)
                            {
                                Handler handler = new Handler();
                                handler.post(destroyListener);
                            }

                            clip = 0;
                            loopIndex = 0;
                            loopCount = 1;
                            pause();
                        }
                    }
                    else
                        clip = 0;
                }
            }
        }
    }

    /**
     * Frames for one pass; e.g. 4 frames at anim_interval 3 give 12.
     */
    public int getAnimationDurationFrame()
    {
        return segment * Global.anim_interval;
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public Runnable getDestroyListener()
    {
        return destroyListener;
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void addPlayFinishListener(Runnable listener)
    {
        destroyListener = listener;
    }

    public void pause()
    {
        pause = true;
    }

    public void play()
    {
        pause = false;
    }

    /**
     * Resets only the pass count and unpauses; clip and loopCount keep their values, so after a
     * finished run loopCount is back to 1.
     */
    public void replay()
    {
        loopIndex = 0;
        pause = false;
    }

    public void setLoopCount(int loopCount)
    {
        this.loopCount = loopCount;
    }
}
