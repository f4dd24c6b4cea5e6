/*
 * Success carries no data; a failure carries a message describing it.
 */
package com.ck.sdk.interfaces;

/**
 * Outcome of CKUser.sendUserDataToCkServer.
 */
public interface SendUserDataCallBack {

	public void sendUserDataSuccess();

	public void sendUserDataFail(String msg);
}
