/*
 * Shows one fixed rectangle of a bitmap: the ClipEntity supplies the source rectangle and its
 * width and height, which the getters scale by the global screen rates and logic_scale.
 * replaceClip swaps the entity, changing the rectangle and size read from then on, while the
 * bitmap given to Sprite at construction stays the same.
 */
package cn.lanbedor.highlights.base.sprite;

import android.graphics.Rect;

import cn.lanbedor.highlights.base.Global;
import cn.lanbedor.highlights.base.sprite.entity.ClipEntity;

public class ClipSprite extends Sprite
{
    ClipEntity entity;

    /**
     * Same as the next constructor but without a z-order argument; isCenter anchors x and y to the
     * middle, else to the top-left.
     */
    public ClipSprite(ClipEntity entity, float x, float y, boolean isCenter)
    {
        super(entity.getBitmap());

        this.entity = entity;

        if (isCenter) {
            setAnchor(0.5f, 0.5f);
        }
        else {
            setAnchor(0.0f, 0.0f);
        }

        moveTo(x, y);
    }

    public ClipSprite(ClipEntity entity, int zOrder, float x, float y, boolean isCenter)
    {
        super(entity.getBitmap(), zOrder);

        this.entity = entity;

        if (isCenter) {
            setAnchor(0.5f, 0.5f);
        }
        else {
            setAnchor(0.0f, 0.0f);
        }

        moveTo(x, y);
    }

    @Override
    public float getWidth()
    {
        if (entity != null) {
            // A 50 px clip with g_sx_rate 2 and logic_scale 1 returns 100; the Src getters return
            // the unscaled 50.
            return entity.getWidth() * Global.g_sx_rate * logic_scale;
        } else {
            return 0;
        }
    }

    @Override
    public float getHeight()
    {
        if (entity != null) {
            return entity.getHeight() * Global.g_sy_rate * logic_scale;
        } else {
            return 0;
        }
    }

    @Override
    public float getSrcWidth() {
        if (entity != null) {
            return entity.getWidth();
        } else {
            return 0;
        }
    }

    @Override
    public float getSrcHeight() {
        if (entity != null) {
            return entity.getHeight();
        } else {
            return 0;
        }
    }

    @Override
    public Rect getBitmapSrcRect()
    {
        return entity.frameRect;
    }

    public void replaceClip(ClipEntity entity)
    {
        this.entity = entity;
    }
}
