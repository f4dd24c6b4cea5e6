package com.ck.sdk.database;

import com.ck.sdk.bean.CkEventBean;

import org.json.JSONArray;

/**
 * The stored events (table ckevent).
 */
public interface CkEventBeanDao {

	public void addCkEvent(CkEventBean ckEvent);

	public void delAllCkEvent();

	/**
	 * Deletes the count oldest events.
	 */
	public void delEventByCount(int count);

	public int delOldEvent();

	public int finEventCountByTime();

	/**
	 * findEventsByCount and delEventByCount with the same count cover the same oldest events while
	 * nothing else deletes.
	 */
	public JSONArray findAllEvents();

	/**
	 * The event data of the count oldest events.
	 */
	public JSONArray findEventsByCount(int count);
}
