package com.ck.sdk.bean;

/**
 * The player's resources at the time of an event.
 */
public class GameMsg {
	private int coinNum;//金币
	private int diamondNum;//钻石
	private int VIT;//体力

	/**
	 * Stored as given; nothing is checked, negative values included.
	 */
	public GameMsg(int coinNum, int diamondNum, int VIT) {
		this.coinNum = coinNum;
		this.diamondNum = diamondNum;
		this.VIT = VIT;
	}

	public int getCoinNum() {
		return coinNum;
	}

	public int getDiamondNum() {
		return diamondNum;
	}

	public int getVIT() {
		return VIT;
	}

	@Override
	public String toString() {
		return "GameMsg [coinNum=" + coinNum + ", diamondNum=" + diamondNum + ", VIT=" + VIT + "]";
	}
}
