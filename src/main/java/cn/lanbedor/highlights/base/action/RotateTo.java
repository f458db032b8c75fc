/*
 * Rotates a sprite linearly from its angle at start to endRotate. delta is the plain difference,
 * so going from 350 to 10 turns back 340 degrees rather than forward 20.
 */
package cn.lanbedor.highlights.base.action;

import cn.lanbedor.highlights.base.sprite.Sprite;

/**
 * 旋转到指定角度
 */
public class RotateTo extends Action {

	public static RotateTo actionWithDuration(Sprite sprite,long duration,float endRotate){
		RotateTo moveAction = new RotateTo();
		moveAction.endRotate = endRotate;
		moveAction.duration = duration;
		moveAction.sprite = sprite;
		moveAction.setTotalStep();
		return moveAction;
	}
	private float delta;
	private float startRotate;
	private float endRotate;
	
	@Override
	public void runAction() {
		super.runAction();
		if(sprite==null) return;
		// The start angle is read when the action starts, so a queued rotation continues from the
		// current angle.
		startRotate = sprite.rotate();
		delta = endRotate - startRotate;				
	}
	
	@Override
	public void update() {
		super.update();
		if(sprite==null) return;
		if(state == 1){
			float	progresss = (step*1.0f)/(totalstep*1.0f);
			sprite.rotate(startRotate+delta*progresss);
		}	
	}
	
}
