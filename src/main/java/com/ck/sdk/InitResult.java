package com.ck.sdk;

/**
 * 初始化返回
 */
public class InitResult {
	private String extension;
	private boolean isSDKExit;// 渠道是否有退出

	/**
	 * Leaves isSDKExit false, meaning the game shows its own exit screen, and extension null.
	 */
	public InitResult() {

	}

	/**
	 * 构造函数
	 * 
	 * @param isSDKExit
	 *            渠道是否有退出界面
	 */
	public InitResult(boolean isSDKExit) {
		// Extension stays null here.
		this.isSDKExit = isSDKExit;
	}

	/**
	 * 构造函数
	 * 
	 * @param isSDKExit
	 *            渠道是否有退出界面
	 * @param extension
	 *            渠道附加信息(json格式)
	 */
	public InitResult(boolean isSDKExit, String extension) {
		this.isSDKExit = isSDKExit;
		this.extension = extension;
	}

	/**
	 * 渠道附加信息
	 * 
	 * @return
	 */
	public String getExtension() {
		return extension;
	}

	/**
	 * 渠道是否有退出界面
	 * 
	 * @return true:有,此时不需要游戏显示退出界面了;false:无,此时游戏显示自己的退出界面
	 */
	public boolean isSDKExit() {
		return isSDKExit;
	}

	/**
	 * (SDK)设置渠道附加信息
	 * 
	 * @param extension
	 */
	public void setExtension(String extension) {
		this.extension = extension;
	}

	/**
	 * (SDK)设置是否有退出界面
	 * 
	 * @param isSDKExit
	 *            true:有 ,false:没有
	 */
	public void setSDKExit(boolean isSDKExit) {
		this.isSDKExit = isSDKExit;
	}
}
