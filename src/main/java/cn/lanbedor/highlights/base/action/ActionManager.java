/*
 * Runs actions with at most one sequence-type action started per sprite at a time. A sequence
 * action whose sprite is busy waits in pendingActions. Each update advances running actions, drops
 * those in state 3, then starts pending actions whose sprite has become free. Public methods share
 * the manager's lock.
 */
package cn.lanbedor.highlights.base.action;

import java.util.ArrayList;
import java.util.List;

public class ActionManager {

	/** 动画列表 */
	private ArrayList<Action> actions = new ArrayList<Action>();
	/** 等待执行的动作列表*/
	private ArrayList<Action> pendingActions = new ArrayList<Action>();
	
	public ActionManager() {
		
	}
	
	/** 添加动画 */
	public void addAction(Action action) {
		addAction(action, Action.ACTION_SEQUENCE);
		
	}
	/** 添加动画 
	 * Views add actions from their loader threads while frames update them; the manager's lock
	 * lets an action start (runAction) whole before a frame updates it.
	 * @param runtype 执行策略
	 */
	public synchronized void addAction(Action action,int runtype) {
		action.setRuntype(runtype);
		for(Action a : actions) {
			// Only ACTION_SEQUENCE actions are queued; an ACTION_SAMETIME action starts at once,
			// even on a busy sprite.
			if(action.runtype == Action.ACTION_SEQUENCE && a.sprite.equals(action.sprite)){
				pendingActions.add(action);
				return ;
				
			}
		}
		actions.add(action);
		action.runAction();	
	}
	
	/** 判断ActionManager是否正在运行 */
	public synchronized boolean isActionRunning() {
		if(actions.size()>0){
			for(Action a :actions) {
				if(a.state!=3) return true;
			}
		}
		if(pendingActions.size()>0){
			for(Action a :pendingActions) {
				if(a.state!=3) return true;
			}
		}
		return false;
	}
	
	/**
	 * Runs under update's lock. Each started action joins actions before the next pending one is
	 * checked, so only one action per sprite starts per pass, in queue order.
	 */
	private void addPendAction() {
		List<Action> removeActions = new ArrayList<Action>();
		for(Action action:pendingActions){
			boolean exsit = false;
			for(Action a : actions) {
				if(action.sprite.equals(a.sprite)){
					exsit = true;
					break;
				}
			}
			if(!exsit) {
				removeActions.add(action);
				actions.add(action);
				action.runAction();
			}
		}
		if(removeActions.size()>0) {
			pendingActions.removeAll(removeActions);
			
		}
	}
	
	
	public synchronized void update() {
		// Iterates over a copy, so a finish listener that calls addAction on the same thread does
		// not modify the list being looped over.
		for(Action action:new ArrayList<Action>(actions)){
			if(action.state==1) action.update();
		}
		
		List<Action> removeActions = new ArrayList<Action>();
		for(Action action:actions){
			if(action.state==3) removeActions.add(action);
		}
		if(removeActions.size()>0) {
			actions.removeAll(removeActions);
		}
		if(pendingActions.size()>0) {
			addPendAction();
		}
	}
	
	/**
	 * Finish listeners are not called here, and pendingActions is left as it is.
	 */
	public synchronized void destroy() {
		if(actions!=null) {
			for(Action action:actions){
				action.state = 3;
			}
			actions.clear();
		}
	}
}
