package com.ck.sdk;

public class PayResult{

	private String productName;//产品名称
	private String productID;//产品ID
	private int price;//价格
	/**
	 * Defaults to 0, which matches no code in Constants; PAYTYPE_UNKNOWN is 100.
	 */
	private int paySdkType;//具体计费方式
	/**
	 * Stays null unless set, since nothing here fills it.
	 */
	private String extension;//渠道参数 下订单时上传

	/**
	 * 获取渠道参数
	 */
	public String getExtension() {
        return extension;
    }

	/**
	 * 渠道实际使用的计费类型
	 */
	public int getPaySdkType() {
		return paySdkType;
	}

	/**
	 * 产品价格
	 */
	public int getPrice() {
		return price;
	}

	/**
	 * 产品id
	 */
	public String getProductID() {
		return productID;
	}

	/**
	 * 产品名称
	 */
	public String getProductName() {
		return productName;
	}

	/**
	 * (传给SDK层)设置渠道参数
	 * @param extension
	 */
	public void setExtension(String extension) {
        this.extension = extension;
    }

	/**
	 * (SDK)设置具体计费方式 @see Constants
	 * @param paySdkType  
	 */
	public void setPaySdkType(int paySdkType) {
		this.paySdkType = paySdkType;
	}


	/**
	 * (SDK)设置计费
	 * @param price
	 */
	public void setPrice(int price) {
		this.price = price;
	}

	/**
	 * (SDK)设置产品id
	 * @param productID
	 */
	public void setProductID(String productID) {
		this.productID = productID;
	}

	/**
	 * (SDK)设置产品名
	 * @param productName
	 */
	public void setProductName(String productName) {
		this.productName = productName;
	}
}
