/*
 * Toggles the sprite's alpha between 0 and 1. times is doubled, so each blink is one off and one
 * on.
 */
package cn.lanbedor.highlights.base.action;

import cn.lanbedor.highlights.base.sprite.Sprite;

/**
 * 闪烁
 */
public class BlinkTo extends Action {

	public static BlinkTo actionWithDuration(Sprite sprite,long duration,int times){
		BlinkTo moveAction = new BlinkTo();
		moveAction.times = times * 2;
		moveAction.duration = duration;
		moveAction.sprite = sprite;
		moveAction.setTotalStep();
		return moveAction;
	}
	
	private float delta;
	private int times;
	
	@Override
	public void runAction() {
		super.runAction();
		if(sprite==null) return;
		// Integer division: 1000 ms (50 steps) with 5 blinks gives 10 toggles, so delta is 5 and a
		// toggle happens at steps 5, 10, and so on up to 50.
		delta = totalstep /times;
	}
	
	@Override
	public void update() {
		super.update();
		if(sprite==null) return;
		if(state==1){
			if(step % delta==0){
				float alpha = 1.0f;
				if(sprite.getAlpha()>0) alpha=0;
				sprite.setAlpha(alpha);
			}
		}
	}

}
