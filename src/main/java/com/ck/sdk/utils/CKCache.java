/*
 * Keeps one process-wide list of dialogs the SDK opens. Callers register each dialog with
 * addDialog, and removeInternatDialog later cancels those still showing and drops the whole list.
 */
package com.ck.sdk.utils;

import android.app.Dialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 缓存
 * 
 */
public class CKCache {
	private static CKCache instance = null;
	/**
	 * SDK自己创建的dialog
	 */
	private List<Dialog> internatDialogs;

	private CKCache() {
	}

	/**
	 * 获取实例
	 * 
	 * @return
	 */
	public static CKCache getInstance() {
		if (instance == null) {
			synchronized (CKCache.class) {
				if (instance == null) {
					instance = new CKCache();
				}
			}
		}
		return instance;
	}
	
	/**
	 * 添加sdk内部的Dialog
	 */
	public void addDialog(Dialog dialog) {
		if(this.internatDialogs==null) {
			this.internatDialogs = new ArrayList<Dialog>();
		}
		this.internatDialogs.add(dialog);
	}
	
	/**
	 * 移除内部的Dialog对象
	 */
	public void removeInternatDialog() {
		if(this.internatDialogs!=null) {
			LogUtil.iT("CKCache,dialog长度", this.internatDialogs.size());
			for (Dialog dialog : internatDialogs) {
				if(dialog!=null&&dialog.isShowing()) {
					dialog.cancel();
				}
			}
			// Dropping the list rather than clearing it means the next addDialog starts a fresh
			// one.
			this.internatDialogs = null;
		}
	}
}
