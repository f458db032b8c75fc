/*
 * Holds a sprite animation's frame list, a bitmap and a loop flag as public fields with plain
 * accessors. setAnimFrames keeps frameCount in step with the list, but setFrameCount can overwrite
 * that count on its own.
 */
package cn.lanbedor.highlights.base.sprite.entity;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**功能描述 sprite 的动画数据：帧列表、位图和是否循环
  */
public class AnimEntity {
    public ArrayList<AnimFrame> animFrames = null;
    public int frameCount = 0;
    public Bitmap bitmap;
    public boolean loop;


    public ArrayList<AnimFrame> getAnimFrames() {
        return animFrames;
    }

    public void setAnimFrames(ArrayList<AnimFrame> animFrames) {
        this.animFrames = animFrames;
        // A null or empty list leaves frameCount at its earlier value. So replacing three frames
        // with an empty list still reports 3.
        if (animFrames != null && animFrames.size() > 0) {
            this.frameCount = animFrames.size();
        }
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }
}
