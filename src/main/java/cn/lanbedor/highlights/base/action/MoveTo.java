/*
 * Moves a sprite in a straight line to a target point. The start point is captured in runAction
 * rather than at creation, so a queued move starts from wherever the previous action left the
 * sprite.
 */
package cn.lanbedor.highlights.base.action;

import android.graphics.PointF;

import cn.lanbedor.highlights.base.sprite.Sprite;

/**
 * 移动到指定坐标
 */
public class MoveTo extends Action {

	public static MoveTo actionWithDuration(Sprite sprite,long duration,float x,float y){
		return actionWithDuration(sprite,duration,new PointF(x,y));
	}
	public static MoveTo actionWithDuration(Sprite sprite,long duration,PointF point){
		MoveTo moveAction = new MoveTo();
		moveAction.endPosition = point;
		moveAction.duration = duration;
		moveAction.sprite = sprite;
		moveAction.setTotalStep();
		return moveAction;
	}
	
	private PointF delta;
	private PointF startPosition;
	private PointF endPosition;
	
	@Override
	public void runAction() {
		super.runAction();		
		startPosition = new PointF(sprite.getX(),sprite.getY());
		delta = PointExtension.ccpSub(endPosition, startPosition);		
	}
	
	@Override
	public void update() {
		super.update();
		if(sprite==null) return;
		if(state == 1){
			float	progresss = (step*1.0f)/(totalstep*1.0f);
			// Moving from (0,0) to (100,50) over 200 ms (10 steps), step 4 places the sprite at
			// (40,20).
			sprite.setPosition(startPosition.x+delta.x*progresss, startPosition.y+delta.y*progresss);
		}	
	}
	

}
