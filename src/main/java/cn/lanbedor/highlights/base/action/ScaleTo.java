/*
 * Scales a sprite linearly from its scale at start to endScale across totalstep steps.
 */
package cn.lanbedor.highlights.base.action;

import cn.lanbedor.highlights.base.sprite.Sprite;

/**
 * 伸缩到指定倍数
 */
public class ScaleTo extends Action {

	public static ScaleTo actionWithDuration(Sprite sprite,long duration,float endScale){
		ScaleTo moveAction = new ScaleTo();
		moveAction.endScale = endScale;
		moveAction.duration = duration;
		moveAction.sprite = sprite;
		moveAction.setTotalStep();
		return moveAction;
	}
	
	private float delta;
	private float startScale;
	private float endScale;
	
	@Override
	public void runAction() {
		super.runAction();
		if(sprite==null) return;
		startScale = sprite.scale();
		// When the starting scale is 0 or negative, delta is left unchanged (0 on a first run), so
		// update keeps setting startScale.
		if(startScale > 0){
			delta = endScale - startScale;
		}
	}
	
	@Override
	public void update() {
		super.update();
		if(sprite==null) return;
		if(state == 1){
			float	progresss = (step*1.0f)/(totalstep*1.0f);
			sprite.scale(startScale+delta*progresss);
		}	
	}
	
	
}
