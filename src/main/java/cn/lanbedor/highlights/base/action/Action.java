/*
 * Base class for tick-driven sprite animations. runAction sets state 1 (running) and step 0. Each
 * update raises step by one until it reaches totalstep; the following update sets state 3 and
 * calls the finish listener once. pause and resume switch between state 1 and state 2. Subclasses
 * read step and totalstep after super.update to interpolate.
 */
package cn.lanbedor.highlights.base.action;

import cn.lanbedor.highlights.base.sprite.Sprite;

public class Action {

	/** 动画流程是顺序执行 */
	public static final int ACTION_SEQUENCE = 1;
	/** 动画流程是同时执行 */
	public static final int ACTION_SAMETIME = 2;
	
	/** 动画持续时间 */
	protected long duration;
	/** 动画执行的图形对象 */
	protected Sprite sprite;
	
	/** 当前动画的状态 */
	public int state;
	/** 动画当前执行的步骤 */
	protected int step;
	/** 该动画的步骤 duration/20 一般一个动画一但执行就固定，除非动画改变这个值 */
	protected int totalstep;
	/** 每次变化的时间间隔 */	
	protected int interval = 5; 
	
	/** 动作完成后的回调接口 */
	private ActionFinishCall playFinishListener = null;
	
	public int runtype = ACTION_SEQUENCE;
	
	
	public Action() {
		
	}
	
	public long getTotalStep() {
		return totalstep;
	}
	/**
	 * Integer division by 20, so 500 ms gives 25 steps and under 20 ms gives 0. It must be called
	 * after duration is set, because setDuration does not recompute it.
	 */
	public void setTotalStep() {
		this.totalstep = (int)(this.duration / 20L);
	}
	
	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
	
	public int getRuntype() {
		return runtype;
	}
	public void setRuntype(int runtype) {
		this.runtype = runtype;
	}

	public void pause() {
		if(state==1) state = 2;
	}
	public void resume() {
		if(state==2) state = 1;
	}
	public void runAction() {
		state = 1;
		step = 0;
	}
	
	
	/** 驱动动画的更新 */
	public void update(){
		if(state==1){
			if(step < totalstep) {
				step += 1;
			}else{
				state = 3;
				if(playFinishListener!=null) playFinishListener.actionFinish();
			}
		}
	}
	
	public ActionFinishCall getPlayFinishListener() {
		return playFinishListener;
	}

	public void addPlayFinishListener(ActionFinishCall playFinishListener) {
		this.playFinishListener = playFinishListener;
	}


}
