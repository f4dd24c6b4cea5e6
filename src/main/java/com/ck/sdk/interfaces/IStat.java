/*
 * Contract for a statistics plugin; CKStat loads it through the plugin factory with this type
 * number.
 */
package com.ck.sdk.interfaces;

import com.ck.sdk.PayParams;

public interface IStat {
	public static final int PLUGIN_TYPE = 7;
	
	public void init();
	
	public void login(String channelname);
	
	public void register(String channelname);
	
	public void payStart(PayParams data);
	
	public void paySucess(PayParams data);
	
	public void setEvent(String Event);
	
	public void exit();
}
