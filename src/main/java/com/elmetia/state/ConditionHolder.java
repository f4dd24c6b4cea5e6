/*
 * Holds a boolean condition that subclasses compute in checkCondition and pushes its value to each
 * registered ConditionalState through notifyStates. States register themselves through
 * ConditionalState.addCondition, which calls addState. Listeners sit in a list without duplicates
 * that subclasses read through getListeners.
 */
package com.elmetia.state;

import java.util.ArrayList;

/**
 * 条件监听、过滤器
 */
public abstract class ConditionHolder {
	 private ArrayList<ConditionListener> listeners;
	 private ArrayList<ConditionalState> states;
	 
	 /**
	  * 构造函数
	  */
	 public ConditionHolder() {
	    listeners = new ArrayList<ConditionListener>();
	    states = new ArrayList<ConditionalState>();
	 }
	     
	 /**
	  * 新增监听条件
	  */
	 public void addListener(ConditionListener listener) {
	    // A listener already present, compared by equals, is not added again.
	    if (indexOfListener(listener) < 0) {
	        listeners.add(listener);
	    }
	 }
	     
	 void addState(ConditionalState state) {
	    if (!states.contains(state)) {
	        states.add(state);
	    }
	 }
	     
	 /**
	  * 获取当前条件状态
	  */
	 public abstract boolean checkCondition();
	      
	 /**
	  * 通知等待的状态
	  */
	 public void notifyStates() {
	    for(ConditionalState state : states) {
	        // checkCondition is evaluated again for each state, so each one gets the value current
	        // at that moment.
	        state.onConditionChanged(this, checkCondition());
	    }
	 }
	      
	 /**
	  * 移除监听条件
	  */
	 public void removeListener(ConditionListener listener) {
	    listeners.remove(listener);
	 }
	     
	 public int indexOfListener(ConditionListener listener) {
	    return listeners.indexOf(listener);
	 }
	     
	 protected ArrayList<ConditionListener> getListeners() {
	    return listeners;
	 }
	     
	 /**
	  * Called by ConditionalState.dispose; after it runs, both lists are null.
	  */
	 protected void release() {
	    if (listeners != null) {
	        listeners.clear();
	        listeners = null;
	    }
	    if (states != null) {
	        states.clear();
	        states = null;
	    }
	 }
	     
	 
	 /**
	  * 条件监听
	  */
	 public interface ConditionListener {
	    /**
	     * 测试监听对象
	     */
	    boolean test(Object obj1,Object obj2);
	 }
}
