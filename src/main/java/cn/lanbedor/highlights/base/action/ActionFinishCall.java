/*
 * Callback with an empty body; subclasses override actionFinish to react when an action ends.
 */
package cn.lanbedor.highlights.base.action;

/** 每个动画完成后执行的回调类 */
public class ActionFinishCall {

	public void actionFinish(){
		
	}
	
}
