/*
 * Combines several ConditionHolders into one all-met flag. Each holder owns the bit at its
 * position in conditions, and the bit is set while that holder's condition is false. applyState
 * receives true only when every bit is clear.
 */
package com.elmetia.state;

import java.util.ArrayList;

/**
 * 条件状态抽象类
 */
public abstract class ConditionalState {
	private int conditionBits;
	private ArrayList<ConditionHolder> conditions;
    
	/**
	 * 构造函数
	 */
	public ConditionalState() {
		conditions = new ArrayList<ConditionHolder>();
	}
    
	private void updateBit(int index, boolean curValue) {
		// An index of -1, from a holder not in the list, changes no bit.
		if (index != -1) {
			if (curValue) {
				conditionBits &= (~(1 << index));
			} else {
				conditionBits |= 1 << index;
            }
        }
	}
    
	/**
	 * 重置函数
	 */
	protected void onReset() {
		// override me
	}

	/**
	 * 新增持有条件
	 */
	public void addCondition(ConditionHolder condition) {
		conditions.add(condition);
		condition.addState(this);
		// A new condition counts as unmet until it reports. After two additions the bits are 0b11;
		// holder 0 turning true gives 0b10 and applyState(false), and holder 1 turning true gives
		// 0 and applyState(true).
		conditionBits |= 1 << (conditions.size() - 1);
	}
	
	/**
	 * 条件更新函数
	 */
	protected void onConditionChanged(ConditionHolder conditionHolder,
			boolean curValue) {
		updateBit(conditions.indexOf(conditionHolder), curValue);
		applyState(conditionBits == 0);
	}
    
	/**
	 * 应用状态
	 * @param conditionMet 是否所有条件都满足
	 */
	protected abstract void applyState(boolean conditionMet);

	/**
	 * 刷新持有条件
	 */
	public void refresh() {
		int index = 0;
		// Reads every holder again in list order, so the bits match the current conditions before
		// applyState runs.
		for (ConditionHolder holder : conditions) {
			updateBit(index, holder.checkCondition());
			index++;
		}
		applyState(conditionBits == 0);
	}

	/**
	 * 释放所持有条件
	 */
	public void dispose() {
		// onReset runs before the holders are released, and conditions then becomes null.
		onReset();
		if (conditions != null) {
			for (ConditionHolder holder : conditions) {
				holder.release();
			}
			conditions = null;
		}
	}
}
