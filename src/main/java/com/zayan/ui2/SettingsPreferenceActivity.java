package com.zayan.ui2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zayan.object.UserProfile;

/**
 * Account settings kept in the app's default SharedPreferences, and the names the service shares
 * with the UI.
 */
public class SettingsPreferenceActivity {
	public static final String MAIN_ACTIVITY_BRECEIVER="com.zayan.ui2.MAIN_ACTIVITY_BRECEIVER";
	public static final String LIB_NAME="fenvovanUA";
	/** The last registration status text. */
	public static String STATUS_RETURN="";

	/** Ports are stored as strings; 5060 where none is set. */
	public static UserProfile getUserProfile(Context context) {
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		return new UserProfile(prefs.getString("username", ""), prefs.getString("password", ""),
				prefs.getString("host", ""), Integer.parseInt(prefs.getString("port", "5060")),
				prefs.getString("outbound", ""), Integer.parseInt(prefs.getString("outboundport", "5060")),
				prefs.getString("opcode", ""));
	}
}
