package com.zayan.ui2;

/**
 * Engine settings that the service reads.
 */
public class SettingsActivity {
	public static boolean enableLogger=false;
	/** SDP packet time in milliseconds. */
	public static int pTime=20;
	public static String mParam="";
}
