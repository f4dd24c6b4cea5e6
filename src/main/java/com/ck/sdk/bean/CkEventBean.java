package com.ck.sdk.bean;

/**
 * One row of the event table (DBHelper.CREATE_CK_EVENT_TABLE_SQL).
 */
public class CkEventBean {
	public String sid;//会话id
	/**
	 * Numbers events within one sid only; order across sessions comes from occur_time.
	 */
	public int sid_index;//会话内序号
	public long occur_time;//产生时间, ms
	public String event_data;//事件数据, JSON
}
