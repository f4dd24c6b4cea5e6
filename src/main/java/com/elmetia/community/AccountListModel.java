package com.elmetia.community;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The game accounts a platform login can choose from, and the token that goes with the choice.
 */
public class AccountListModel implements LikeRecord {

	private ArrayList<GameModel> accounts = new ArrayList<GameModel>();
	private String token;

	public ArrayList<GameModel> getAccounts() {
		return accounts;
	}

	public String getToken() {
		return token;
	}

	@Override
	public void fromJSON(JSONObject json, String key) {
		// key is not used; the fields are read from json itself.
		if (json == null) {
			return;
		}
		token = json.optString("select_token");
		JSONArray array = json.optJSONArray("accounts");
		// A missing "accounts" array adds nothing and non-object entries are skipped. A second
		// call appends to the list.
		for (int i = 0, n = array == null ? 0 : array.length(); i < n; i++) {
			JSONObject account = array.optJSONObject(i);
			if (account != null) {
				accounts.add(GameModel.parse(account));
			}
		}
	}
}
