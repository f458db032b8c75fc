/*
 * Extends AnimFrame with a name, an index fixed at construction and a bitmap reference; index has
 * no setter, and the bitmap is only held, never created or recycled here.
 */
package cn.lanbedor.highlights.base.sprite.entity;

import android.graphics.Bitmap;

/**功能描述 图集里一个有名字的帧：index 是它在 json frames 数组里的位置，bitmap 是整张共享的图
  */
public class ClipEntity extends AnimFrame {
    private int index;
    private String filename;
    private Bitmap bitmap;

    public ClipEntity(int index) {
        this.index = index;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
