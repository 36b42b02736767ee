/*
 * Stores small technical values in a private SharedPreferences file named TECH_PARAMS, opened on
 * the first call and kept in a static field for later calls. Getters fall back when a key is
 * absent: null for strings, -1 for longs and the caller's default for booleans. The put methods
 * log each saved pair only when debug logging is on for their tag, and remove uses the same
 * edit-then-commit path without logging.
 */
package net.cyronor.android.g3watchdog.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Helps to get/put technical parameters from/to a dedicated
 * SharedPreferences storage. Each putXXX() call commits immediately.
 */
public final class TechParams {

	/**
	 * Set once by getPrefs; later calls reuse it whatever Context they pass, so only the first
	 * call's Context matters.
	 */
	private static SharedPreferences prefs = null;

	
	private static SharedPreferences getPrefs(Context context) {
		if (null==prefs) {
			prefs = context.getSharedPreferences("TECH_PARAMS", Context.MODE_PRIVATE);
		}
		return prefs;
	}

	
	public static boolean contains(Context context, String key) {
		return getPrefs(context).contains(key);
	}
	

	public static String getString(Context context, String key) {
		return getPrefs(context).getString(key, null);
	}


	/**
	 * Delegates to getString, so both return null for a missing key.
	 */
	public static String getStringValue(Context context, String key) {
		return getString(context, key);
	}

	
	public static long getLong(Context context, String key) {
		// A missing key reads as -1, so a stored -1 looks the same as no value; use contains to
		// tell them apart.
		return getPrefs(context).getLong(key, -1);
	}

	
	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return getPrefs(context).getBoolean(key, defValue);
	}

	
	public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(key, value);  
        editor.commit();                
        // isLoggable is checked first so the message is only formatted when it will be written.
        if (Log.isLoggable("3gw.TechParamsHelper", Log.DEBUG)) {
			String msg = String.format("Saved param (%s => %s) to storage", key, value);
			Log.d("3gw.TechParamsHelper", msg);
		}
	}
	

	public static void putLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putLong(key, value);  
        editor.commit();                
        if (Log.isLoggable("3gw.TechParamsHelper", Log.DEBUG)) {
			String msg = String.format("Saved param (%s => %d) to storage", key, value);
			Log.d("3gw.TechParamsHelper", msg);
		}
	}
	

	public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean(key, value);  
        editor.commit();                
        if (Log.isLoggable("3gw.TechParamsHelper", Log.DEBUG)) {
			String msg = String.format("Saved param (%s => %s) to storage", key, value);
			Log.d("3gw.TechParamsHelper", msg);
		}
	}
	

	public static void remove(Context context, String key) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.remove(key);
        editor.commit();                
	}
	

}
