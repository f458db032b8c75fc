/*
 * Fades a sprite's alpha linearly from startAlpha to endAlpha across totalstep steps.
 */
package cn.lanbedor.highlights.base.action;

import cn.lanbedor.highlights.base.sprite.Sprite;

/**
 * 透明度渐变
 */
public class AlphaTo extends Action {

	public static Action actionWithDuration(Sprite sprite,long duration,float startAlpha,float endAlpha){
		AlphaTo moveAction = new AlphaTo();
		moveAction.startAlpha = startAlpha;
		moveAction.endAlpha = endAlpha;
		moveAction.duration = duration;
		moveAction.sprite = sprite;
		moveAction.setTotalStep();
		return moveAction;
	}
	
	private float delta;
	private float startAlpha;
	private float endAlpha;
	
	@Override
	public void runAction() {
		super.runAction();
		if(sprite==null) return;
		delta = endAlpha - startAlpha;
	}
	
	@Override
	public void update() {
		super.update();
		if(sprite==null) return;
		if(state==1){
			// Going from 0 to 1 over 500 ms (25 steps), step 10 gives alpha 0.4. Step 25 sets
			// endAlpha, and the next update only ends the action.
			float	progresss = (step*1.0f)/(totalstep*1.0f);
			sprite.setAlpha(startAlpha+delta*progresss);
		}
	}

}
