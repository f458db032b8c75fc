/*
 * Subtracts v2 from v1 component by component, for float and integer points, and returns a new
 * point.
 */
package cn.lanbedor.highlights.base.action;

import android.graphics.Point;
import android.graphics.PointF;

public class PointExtension {

	public static PointF ccpSub(final PointF v1, final PointF v2){
		return new PointF(v1.x-v2.x,v1.y-v2.y);
	}
	public static Point ccpSub(final Point v1, final Point v2){
		return new Point(v1.x-v2.x,v1.y-v2.y);
	}
}
