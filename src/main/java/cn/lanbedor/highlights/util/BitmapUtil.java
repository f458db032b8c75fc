/*
 * Crops the centre square of a bitmap scaled to w by h, draws it as a filled circle, and outlines
 * it with a white ring.
 */
package cn.lanbedor.highlights.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

public class BitmapUtil {


    /**
     * 将图片设定大小,并用圆形图片方式展示
     * @param bitmap 图片
     * @param w 显示宽
     * @param h 显示高
     * @param strokeWidth 圈宽
     * @return 最后返回的为圆形图片，单位为 px
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap,int w,int h, float strokeWidth) {
        if (bitmap == null) {
            return null;
        }

        //超出限制尺寸,生成中间圆形图片
        int size = Math.min(w, h);

        // Example: w=200, h=100 gives size=100, margin_x=50, margin_y=0.
        int margin_x = (w - size)/2;
        int margin_y = (h - size)/2;

        // 实际图片转为圆形
        BitmapShader bitmapShader;
        float radius = size/2.0f;
        float sx = (float) w / (float) bitmap.getWidth();
        float sy = (float) h / (float) bitmap.getHeight();
        Matrix canvasMatrix = new Matrix();
        // Continuing the example with a 400x400 source, sx=0.5 and sy=0.25. The crop starts at
        // source x=100, y=0 and spans 200x400 source pixels, which this matrix shrinks to exactly
        // 100x100.
        canvasMatrix.postScale( sx, sy);
        // 取缩放后居中的 size x size 区域，边距换算回原图坐标
        bitmap = Bitmap.createBitmap(bitmap, margin_x * bitmap.getWidth() / w, margin_y * bitmap.getHeight() / h,
                size * bitmap.getWidth() / w, size * bitmap.getHeight() / h, canvasMatrix, true);

        // 图片渲染
        bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(bitmapShader);
        paint.setAntiAlias(true);
        // 绘制新的圆形图片
        Bitmap canvasBitmap =  Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444);
        final Canvas canvas = new Canvas(canvasBitmap);
        canvas.drawCircle(radius, radius, radius, paint);

        Paint circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStrokeWidth(strokeWidth);

        float cx,cy,radius02;
        // The ring radius sits 30% of the stroke width inside half the size, so size 100 with
        // stroke 10 gives 47. Integer division rounds odd sizes down.
        radius02 = Math.min(canvasBitmap.getWidth() / 2, canvasBitmap.getHeight() / 2)-(strokeWidth*0.3f);
        cx=radius;
        cy=radius;
        canvas.drawCircle(cx, cy, radius02, circlePaint);//画出圆
        return canvasBitmap;
    }


}
