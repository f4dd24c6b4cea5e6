/*
 * Keeps the accounts that have logged in on this device in one encrypted file so a user can pick
 * among them later. Every public operation reads the whole list with loadAccounts, changes it in
 * memory and writes it all back with writeAccounts; an empty list deletes the file instead. All of
 * these methods are static synchronized on the class, and because Java monitors are reentrant the
 * public methods can call the synchronized load and write helpers while already holding the lock.
 */
package com.elmetia.login;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.lanvotec.util.CryptoUtil;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.KeyUtil;
import com.elmetia.community.FriendModel;
import com.elmetia.community.UserItem;
import com.elmetia.core.Settings2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 保存登录过的用户账号到本地，供用户选择
 */
public class LoginUserStore {

	/**
	 * Derived from the same fixed seed on each call, so serializeAccounts and parseAccounts use
	 * matching keys for writing and reading.
	 */
	private static String getEncryptKey(){
		return KeyUtil.deriveKey("lanvotec-anroid-sdk");
	}
	/**
	 * Uses external storage when it is mounted, else the app's files directory, with one subfolder
	 * for region 0 and another for every other region; returns null when the folder is missing and
	 * cannot be created, which callers treat as nowhere to read or write.
	 */
	private static String getSsoDir(Context context){
		boolean exPath = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		// 区域 0 为中国
		String section = Settings2.getRegion() == 0?
				"/.elmetia/.sso/.china/":"/.elmetia/.sso/.international/";
		String path = (exPath?Environment.getExternalStorageDirectory():context.getFilesDir()) + section;
		File f = new File(path);
        if(f.exists() == false){
        	if(!f.mkdirs()){
        		path = null;
        	}
        }
        return path;
	}
	/**
	 * 将账号列表序列化为json并加密
	 * @param items
	 */
	private static String serializeAccounts(ArrayList<UserItem> items){
		// Returns null for a null or empty list; otherwise the output is the encrypted text of
		// {"accounts":[...],"version":"1.0"}, and parseAccounts only accepts that same version
		// string.
		if(items == null || items.isEmpty()){
			return null;
		}
		try{
			long start = System.currentTimeMillis();
			JSONObject json = new JSONObject();
			JSONArray array = new JSONArray();
			for(UserItem item : items){
				JSONObject u = item.toJSON();
				array.put(u);
			}
			json.put("accounts", array);
			json.put("version", "1.0");
			
			String content = json.toString();
			long end = System.currentTimeMillis();
			KTLog.d("KTSSOManager", "sso.serialize:time="+(end-start));
			
			start = System.currentTimeMillis();
			String key = getEncryptKey();
			content = CryptoUtil.encrypt(content, key);
			KTLog.d("KTSSOManager","sso.encrypt: time ="+(System.currentTimeMillis()-start));
			return content;
		}catch(Exception e){
			KTLog.d("KTSSOManager","",e);
		}
		return null;
	}
	public static synchronized ArrayList<UserItem> loadAccounts(Context context,boolean filterSSOInvalid){
		String dir = getSsoDir(context);
		if(TextUtils.isEmpty(dir)){
			return null;
		}
		long start = System.currentTimeMillis();
		String filename = dir + ".ktsso";
		File f = new File(filename);
		if(f.exists()){
			try{
				FileInputStream fi = new FileInputStream(f);
				DataInputStream in = new DataInputStream(fi);
				// readUTF expects the two-byte length prefix that writeUTF in writeAccounts
				// produces.
				String content = in.readUTF();
				in.close();
				fi.close();
				ArrayList<UserItem> items = parseAccounts(content);
				// The index steps back after each removal so the element that slid into slot i is
				// checked too: for [A,B] with A invalid, A is removed, i goes to -1, then to 0,
				// and B is checked.
				if(filterSSOInvalid){
					for(int i=0;i<items.size();i++){
						UserItem item = items.get(i);
						if(!item.isSSOValid()){
							items.remove(i);
							i--;
						}
					}
				}
				KTLog.d("KTSSOManager","sso.load,time="+(System.currentTimeMillis()-start));
				// Any failure above, including a null list from parseAccounts, ends in the catch,
				// so callers get null for a missing, unreadable or empty store alike.
				return items.isEmpty()?null:items;
			}catch(Exception e){
				KTLog.d("KTSSOManager","",e);
			}
		}
		return null;
	}
	/**
	 * 解密并读取用户的json对象
	 * @param content
	 */
	private static ArrayList<UserItem> parseAccounts(String content){
		// Returns null for empty content, for any version other than "1.0" or on failure; a
		// missing accounts array gives an empty list.
		if(!TextUtils.isEmpty(content)){
			try{
				long start = System.currentTimeMillis();
				String key = getEncryptKey();
				content = CryptoUtil.decrypt(content, key);
				long end = System.currentTimeMillis();
				KTLog.d("KTSSOManager","sso.decrypt: time ="+(end-start));
				
				start = System.currentTimeMillis();
				JSONObject json = new JSONObject(content);
				String version = json.optString("version");
				if("1.0".equals(version)){
					JSONArray array = json.optJSONArray("accounts");
					ArrayList<UserItem> users = new ArrayList<UserItem>();
					int numUsers = array==null?0:array.length();
					for(int i=0;i<numUsers;i++){
						JSONObject user = array.optJSONObject(i);
						UserItem item = new UserItem();
						item.fromJSON(user,null);
						users.add(item);
					}
					KTLog.d("KTSSOManager","sso.deserialize: time ="+(System.currentTimeMillis()-start));
					return users;
				}
			}catch(Exception e){
				KTLog.d("KTSSOManager","",e);
			}
		}
		return null;
	}
	/**
	 * Save an account for single sign on.
	 * @param context
	 * @param user
	 */
	public static synchronized void saveAccount(Context context,FriendModel user){
		// Loads without the SSO filter so entries that fail isSSOValid survive the rewrite. A
		// known userId keeps its existing UserItem, which gets the new user and onUserChanged and
		// moves to the front; an unknown one is added at the front, so saving B into [A,B,C] gives
		// [B,A,C].
		if(isValidAccount(user)){
			ArrayList<UserItem> users = loadAccounts(context,false);
			if(users==null){
				users = new ArrayList<UserItem>();
			}
			int userIndex = -1;
			int index = 0;
			for(UserItem i : users){
				if(i.user.userId.equals(user.userId)){
					userIndex = index;
					break;
				}
				index++;
			}
			if(userIndex==-1){
				UserItem item = new UserItem();
				item.user = user;
				users.add(0, item);
			}else{
				UserItem item = users.remove(userIndex);
				item.user = user;
				item.onUserChanged();
				users.add(0, item);
			}
			writeAccounts(context, users);
		}
	}
	public static synchronized void saveAccountEntry(Context context,UserItem user){
		// Same ordering as saveAccount, but the given UserItem replaces the stored one whole
		// instead of updating it.
		if(user!=null && user.user!=null && isValidAccount(user.user)){
			ArrayList<UserItem> users = loadAccounts(context,false);
			if(users==null){
				users = new ArrayList<UserItem>();
			}
			int userIndex = -1;
			int index = 0;
			for(UserItem i : users){
				if(i.user.userId.equals(user.user.userId)){
					userIndex = index;
					break;
				}
				index++;
			}
			if(userIndex==-1){
				users.add(0, user);
			}else{
				users.remove(userIndex);
				users.add(0, user);
			}
			writeAccounts(context, users);
		}
	}
	public static synchronized void deleteAccount(Context context,String userId){
		if(!TextUtils.isEmpty(userId)){
			ArrayList<UserItem> users = loadAccounts(context,false);
			int userIndex = -1;
			if(users!=null && !users.isEmpty()){
				int index = 0;
				for(UserItem i : users){
					if(userId.equals(i.user.userId)){
						userIndex = index;
						break;
					}
					index++;
				}
			}
			// Nothing is written or posted when no stored entry matches; removing the last entry
			// makes writeAccounts delete the file, and the kt.sso.deleted notification carries the
			// removed UserItem.
			if(userIndex!=-1){
				UserItem removed = users.remove(userIndex);
				writeAccounts(context, users);
				
				Notification n = new Notification("kt.sso.deleted");
				n.obj = removed;
				NotificationCenter.postNotification(n);
			}
		}
	}
	private synchronized static void writeAccounts(Context context,ArrayList<UserItem> users){
		String dir = getSsoDir(context);
		if(TextUtils.isEmpty(dir)){
			return;
		}
		String filename = dir + ".ktsso";
		KTLog.d("KTSSOManager","saveAccounts:file="+filename);
		if(users!=null && !users.isEmpty()){
			String content = serializeAccounts(users);
			try{
				FileOutputStream fo = new FileOutputStream(filename);
				DataOutputStream out = new DataOutputStream(fo);
				// writeUTF stores a two-byte length, so content whose encoded form exceeds 65535
				// bytes throws UTFDataFormatException, which the catch only logs.
				out.writeUTF(content);
				out.flush();
				out.close();
				fo.close();
			}catch(Exception e){
				KTLog.d("KTSSOManager","",e);
			}
		}
		else{
			File f = new File(filename);
			if(f.exists()) {
				if(!f.delete()) {
					KTLog.d("KTSSOManager", "Delete SSO Account Failed!");
				}
			}
		}
	}
	/**
	 * True only for an account with a platformLoginCode and no loginUserId; an account with both
	 * or with neither is rejected, and so is null.
	 */
	private static boolean isValidAccount(FriendModel f){
		if(f!=null){
			boolean validSSOAccount = !TextUtils.isEmpty(f.loginUserId);
			boolean validSNSAccount = !TextUtils.isEmpty(f.platformLoginCode);
			if(validSNSAccount&&!validSSOAccount){
				return true;
			}
		}
		return false;
	}
}
