/*
 * Draws a block of text with no bitmap that wraps at a fixed width, placed at the sprite's scaled
 * coordinates and vertically centered on its y.
 */
package cn.lanbedor.highlights.base.sprite;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import cn.lanbedor.highlights.base.Global;

public class TextSprite extends Sprite{

    /**
     * Wrap width in screen pixels: a width of 200 at g_sx_rate 1.5 becomes 300.
     */
    private int width;
    public String text;
    public float fontSize;
    public int fontColor;
    public boolean isCenter;

    public TextSprite(String text, int zOrder, float x, float y, boolean isCenter, float scale, float width)
    {
        super(null, zOrder);
        moveTo(x, y);
        fontColor=0;
        this.text=text;
        this.isCenter=isCenter;
        this.fontSize=12*scale;
        this.width=(int)(width*Global.g_sx_rate);
    }

    public TextSprite(String text, int zOrder, float x, float y, float fontSize, boolean isCenter, float scale, float width)
    {
        super(null, zOrder);
        moveTo(x, y);
        fontColor=0;
        this.text=text;
        this.isCenter=isCenter;
        this.fontSize=fontSize*scale;
        this.width=(int)(width*Global.g_sx_rate);
    }

    @Override
    public void onDraw(Canvas canvas,Paint paint,View view)
    {
        // These settings change the paint passed in, so they stay on it for whatever draws with it
        // next.
        paint.setTextSize(fontSize);

        if(isCenter)
        {
            paint.setTextAlign(Paint.Align.CENTER);
        }
        else
        {
            paint.setTextAlign(Paint.Align.LEFT);
        }

        canvas.save();
        // The paint is cast to TextPaint, so callers must pass one; the layout is rebuilt on every
        // draw.
        StaticLayout test =new StaticLayout(text,(TextPaint)paint,width, Layout.Alignment.ALIGN_NORMAL, 1.0f ,0.0f,false);
        float textHeight = test.getHeight();
        // Shifting up by half the layout height centers the text on y; a 40 px tall block at y 100
        // with g_sy_rate 1 starts at 80.
        canvas.translate( getX()*Global.g_sx_rate, getY()*Global.g_sy_rate-textHeight*0.5f);
        test.draw(canvas);
        canvas.restore();
    }
}
