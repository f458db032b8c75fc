package cn.lanbedor.highlights.base.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import cn.lanbedor.highlights.base.Global;

/**
 * Base sprite: one bitmap drawn at a position in 1280x720 design units, times Global.g_sx_rate /
 * g_sy_rate on screen. The anchor is a fraction of the drawn size, so (0.5, 0.5) puts the centre
 * at the position; scale and rotation (degrees) act about the anchor. The tag is the look-up key
 * and the draw order; -1 means untagged. The bitmap belongs to the view's cache and is never
 * recycled here.
 */
public class Sprite {

    public float alpha = 1.0f;
    protected float logic_scale = 1.0f;

    private Bitmap bitmap;
    private int tag;
    private float x = 0;
    private float y = 0;
    private PointF anchor = new PointF(0, 0);
    private float rotation = 0;
    private boolean visible = true;
    private boolean destroyed = false;
    // how many times this sprite has been drawn, read by AnimationSprite
    private int frame = 0;

    public Sprite(Bitmap bitmap) {
        this(bitmap, -1);
    }

    public Sprite(Bitmap bitmap, int tag) {
        this.bitmap = bitmap;
        this.tag = tag;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void replaceBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getTag() {
        return tag;
    }

    public void setAnchor(float ax, float ay) {
        anchor.set(ax, ay);
    }

    public PointF getAnchor() {
        return anchor;
    }

    public void moveTo(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setPosition(float x, float y) {
        moveTo(x, y);
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getAlpha() {
        return alpha;
    }

    public float scale() {
        return logic_scale;
    }

    public void scale(float scale) {
        logic_scale = scale;
    }

    public float rotate() {
        return rotation;
    }

    public void rotate(float degrees) {
        rotation = degrees;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Only marks the sprite; the view drops it on its next pass.
     */
    public void destroy() {
        destroyed = true;
    }

    public int getFrame() {
        return frame;
    }

    /**
     * p is in screen pixels; rotation is ignored.
     */
    public boolean isContainsPoint(PointF p) {
        return getDrawRect().contains(p.x, p.y);
    }

    public float getWidth() {
        if (bitmap != null) {
            return bitmap.getWidth() * Global.g_sx_rate * logic_scale;
        } else {
            return 0;
        }
    }

    public float getHeight() {
        if (bitmap != null) {
            return bitmap.getHeight() * Global.g_sy_rate * logic_scale;
        } else {
            return 0;
        }
    }

    public float getSrcWidth() {
        if (bitmap != null) {
            return bitmap.getWidth();
        } else {
            return 0;
        }
    }

    public float getSrcHeight() {
        if (bitmap != null) {
            return bitmap.getHeight();
        } else {
            return 0;
        }
    }

    /**
     * The part of getBitmap() to draw; null draws the whole bitmap.
     */
    public Rect getBitmapSrcRect() {
        return null;
    }

    /**
     * Hidden and destroyed sprites are skipped. Each draw counts in getFrame() before afterDraw.
     */
    public void draw(Canvas canvas, Paint paint, View v) {
        if (destroyed || !visible) {
            return;
        }
        onDraw(canvas, paint, v);
        frame++;
        afterDraw(canvas, paint, v);
    }

    public void onDraw(Canvas canvas, Paint paint, View v) {
        // VocView recycles word bitmaps on a worker thread while their sprites may still be listed.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        canvas.save();
        canvas.rotate(rotation, x * Global.g_sx_rate, y * Global.g_sy_rate);
        canvas.drawBitmap(bitmap, getBitmapSrcRect(), getDrawRect(), paint);
        canvas.restore();
    }

    protected void afterDraw(Canvas canvas, Paint paint, View v) {
    }

    // the drawn rectangle on screen: the anchor point sits at (x, y) times the screen rate
    private RectF getDrawRect() {
        float w = getWidth();
        float h = getHeight();
        float left = x * Global.g_sx_rate - anchor.x * w;
        float top = y * Global.g_sy_rate - anchor.y * h;
        return new RectF(left, top, left + w, top + h);
    }
}
