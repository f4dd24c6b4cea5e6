/*
 * The game's pay request; a channel SDK fills it further during pay and passes the same object
 * back to its success or fail callback.
 */
package com.ck.sdk;

/**
 * What the game asks to pay for.
 */
public class PayParams {

	/**
	 * AndGameSDK.pay parses it with Long.parseLong, so a value that is not a whole number throws
	 * there before billing starts.
	 */
	private String productId;//产品ID, a number
	private String productName;//产品名称
	private int price;//价格, in fen
	/**
	 * A channel SDK overwrites it in pay; AndGameSDK, for one, sets its own pay type here.
	 */
	private String paySdk;//计费方式 @see Constants, a number
	private String extension;//渠道参数
	private String payNotifyUrl;//支付结果通知地址
	private String orderID;//订单号

	public String getExtension() {
		return extension;
	}

	public String getOrderID() {
		return orderID;
	}

	public String getPayNotifyUrl() {
		return payNotifyUrl;
	}

	public String getPaySdk() {
		return paySdk;
	}

	public int getPrice() {
		return price;
	}

	public String getProductId() {
		return productId;
	}

	public String getProductName() {
		return productName;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public void setOrderID(String orderID) {
		this.orderID = orderID;
	}

	public void setPayNotifyUrl(String payNotifyUrl) {
		this.payNotifyUrl = payNotifyUrl;
	}

	public void setPaySdk(String paySdk) {
		this.paySdk = paySdk;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}
}
