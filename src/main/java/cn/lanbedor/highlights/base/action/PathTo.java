/*
 * Moves a sprite through a list of points, jumping to the next point at the end of each equal
 * segment of the steps. Higher levels shorten each segment, and an optional Handler is told about
 * each point and about the end.
 */
package cn.lanbedor.highlights.base.action;

import android.graphics.PointF;
import android.os.Handler;

import cn.lanbedor.highlights.base.Global;
import cn.lanbedor.highlights.base.sprite.Sprite;

import java.util.ArrayList;

/**
 * 沿着路径点逐个移动
 */
public class PathTo extends Action {

	public static PathTo actionWithDuration(Sprite sprite,int level,ArrayList<PointF> pathPoints){
		PathTo moveAction = new PathTo();
		moveAction.moveNotifyHandler = null;
		moveAction.times = pathPoints.size();
		// 100 ms per point, minus 10 ms for each level above 1, but never below
		// Global.basic_frame. Level 3 gives 80 ms; with 5 points that is 400 ms, or 20 steps.
		long basicframe = 100-(level-1)*10;
		basicframe = basicframe<Global.basic_frame?Global.basic_frame:basicframe;
		moveAction.duration = pathPoints.size() * basicframe;
		moveAction.sprite = sprite;
		moveAction.pathPoints = pathPoints;
		moveAction.setTotalStep();
		return moveAction;
	}
	
	private float delta;
	private int times;
	private ArrayList<PointF>	pathPoints;
	private Handler moveNotifyHandler;
	
	@Override
	public void runAction() {
		super.runAction();
		if(sprite==null) return;
		// An empty path sets totalstep to 0, so the next update finishes the action.
		if(times == 0){
			delta = 0;
			this.totalstep = 0;
			return;
		}
		delta = totalstep /times;		
	}
	
	@Override
	public void update() {
		super.update();
		if(sprite==null) return;
		if(state == 1){
			// With 20 steps and 5 points, delta is 4, so points are taken at steps 4, 8, 12, 16
			// and 20.
			float	progresss = step%delta;
			if(progresss==0){
				if(pathPoints.size()>0){
					PointF point = pathPoints.get(0);
					// Removes the point from the list the caller passed in, so that list is
					// emptied as the path is walked.
					pathPoints.remove(0);
					sprite.moveTo(point.x, point.y);
					// Message 999 is sent for each point and 1000 when step reaches totalstep, but
					// only if a handler was set.
					if(moveNotifyHandler!=null) 	moveNotifyHandler.sendEmptyMessage(999);
				}
				if(totalstep == step){
					if(moveNotifyHandler!=null) 	moveNotifyHandler.sendEmptyMessage(1000);
				}
			}
		}	
	}
	
	public Handler getMoveNotifyHandler() {
		return moveNotifyHandler;
	}
	
	public void setMoveNotifyHandler(Handler moveNotifyHandler) {
		this.moveNotifyHandler = moveNotifyHandler;
	}

	

}
