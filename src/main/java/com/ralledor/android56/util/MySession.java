/*
 * Keeps three user settings in a private SharedPreferences file. It loads them once into fields at
 * construction, and each setter writes its value both to the field and to the file. Getters read
 * only the fields, so changes made through another instance are not seen until a new one is built.
 */
package com.ralledor.android56.util;

import android.content.Context;
import android.content.SharedPreferences;

public class MySession {
	final String SHARED_PREFS_NAME = "app365";
	final SharedPreferences prefs;

	private boolean firstEnter;
	
	private String loginUsername;
	
	private String lastEnterTime;

	public MySession(Context context) {
		this.prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		// Keys never stored fall back to defaults: firstEnter starts true, and the two strings
		// start null.
		this.firstEnter = prefs.getBoolean("firstEnter", true);
		this.loginUsername = prefs.getString("loginUsername", null);
		this.lastEnterTime = prefs.getString("lastEnterTime", null);
	}

	public boolean isFirstEnter() {
		return firstEnter;
	}

	public void setFirstEnter(boolean firstEnter) {
		this.firstEnter = firstEnter;
		// commit writes synchronously on the calling thread before returning.
		prefs.edit().putBoolean("firstEnter", firstEnter).commit();
	}

	public String getLoginUsername() {
		return loginUsername;
	}

	public void setLoginUsername(String loginUsername) {
		this.loginUsername = loginUsername;
		prefs.edit().putString("loginUsername", loginUsername).commit();
	}

	public String getLastEnterTime() {
		return lastEnterTime;
	}

	public void setLastEnterTime(String lastEnterTime) {
		this.lastEnterTime = lastEnterTime;
		prefs.edit().putString("lastEnterTime", lastEnterTime).commit();
	}
	
}
