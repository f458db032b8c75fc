/*
 * Orders sprites by ascending getTag() value, so sprites with smaller tags sort first.
 */
package cn.lanbedor.highlights.base.sprite;

import java.util.Comparator;

public class SpritesZOrderCompare implements Comparator{

    @Override
    public int compare(Object lhs, Object rhs) {

        Sprite first = (Sprite)lhs;
        Sprite second = (Sprite)rhs;

        return first.getTag() - second.getTag();
    }

}
