/*
 * Mutable holder for a player's role data: the role, zone and server, a currency amount, the role
 * creation time and a call type. It has only getters, setters and toString, and no other logic.
 * Zone and server fields start with default values, so an unset zone or server still reports "1"
 * and its display name.
 */
package com.ck.sdk.bean;

/**
 * 用户附加数据bean
 */
public class UserExtraData {
	private String roleID;//角色ID
	private String roleName;//角色名
	private String roleLevel;//角色等级
	/**
	 * Defaults used until the game calls setZoneId, setZoneName, setServerID or setServerName.
	 */
	private String zoneId = "1";// 区id
	private String zoneName = "1区";//区名
	private String serverID = "1";//服务器id
	private String serverName = "1服";//服务器名称
	private int moneyNum;//通货数量 比如金币数量
	private long roleCTime;//角色创建时间
	private String gameName;//通货名称
	/**
	 * Stored and returned as given; nothing here checks or maps its value.
	 */
	private int callType;//选择角色方式

	/**
	 * Leaves the role fields null or zero and the zone and server fields at their defaults.
	 */
	public UserExtraData() {

	}

	public int getCallType() {
		return callType;
	}

	public String getGameName() {
		return gameName;
	}

	public int getMoneyNum() {
		return moneyNum;
	}

	public long getRoleCTime() {
		return roleCTime;
	}

	public String getRoleID() {
		return roleID;
	}

	public String getRoleLevel() {
		return roleLevel;
	}

	public String getRoleName() {
		return roleName;
	}

	public String getServerID() {
		return serverID;
	}

	public String getServerName() {
		return serverName;
	}

	public String getZoneId() {
		return zoneId;
	}

	public String getZoneName() {
		return zoneName;
	}

	public void setCallType(int callType) {
		this.callType = callType;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public void setMoneyNum(int moneyNum) {
		this.moneyNum = moneyNum;
	}

	public void setRoleCTime(long roleCTime) {
		this.roleCTime = roleCTime;
	}

	public void setRoleID(String roleID) {
		this.roleID = roleID;
	}

	public void setRoleLevel(String roleLevel) {
		this.roleLevel = roleLevel;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public void setServerID(String serverID) {
		this.serverID = serverID;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public void setZoneId(String zoneId) {
		this.zoneId = zoneId;
	}

	public void setZoneName(String zoneName) {
		this.zoneName = zoneName;
	}

	@Override
	public String toString() {
		// roleCTime and callType are left out of this text, so a log line from it shows neither
		// value.
		return "UserExtraData [roleID=" + roleID + ", roleName=" + roleName
				+ ", roleLevel=" + roleLevel + ", zoneId=" + zoneId
				+ ", zoneName=" + zoneName + ", serverID=" + serverID
				+ ", serverName=" + serverName + ", moneyNum=" + moneyNum
				+  ", gameName="
				+ gameName + "]";
	}
	
}
