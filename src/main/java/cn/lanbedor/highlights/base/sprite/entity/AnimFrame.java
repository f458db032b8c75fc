/*
 * Holds one animation frame as plain fields with setters; nothing here checks them, so whoever
 * fills a frame keeps frameRect, rotated, width and height consistent with each other.
 */
package cn.lanbedor.highlights.base.sprite.entity;

import android.graphics.Rect;

/**功能描述 动画的一帧：在整张图里的矩形、是否旋转(TexturePacker rotated)和帧的大小
  */
public class AnimFrame {
    public Rect frameRect;
    public boolean rotated;
    /**
     * Width and height are stored apart from frameRect and are not derived from it, so they need
     * not equal the rectangle's size.
     */
    private int width;
    private int height;

    public void setFrameRect(Rect frameRect) {
        this.frameRect = frameRect;
    }

    public void setRotated(boolean rotated) {
        this.rotated = rotated;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
