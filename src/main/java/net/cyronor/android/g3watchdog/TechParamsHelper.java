package net.cyronor.android.g3watchdog;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Static helpers over one private preferences file, TECH_PARAMS. It holds internal values that do
 * not map to user settings.
 */
public class TechParamsHelper {
	private static final String TAG = "3gw.TechParamsHelper";
	
	/*
	 * Technical, unmapped, saved parameters
	 */
	/** Store with technical params, for internal use */
	public static final String TECH_PARAMS_STORE_ID = "TECH_PARAMS";

	
	/*-----------------------------*
	 * Class fields
	 *-----------------------------*/
	private static SharedPreferences storage = null;
	
	
	/**
	 * Opened lazily and cached for the life of the process. The first caller's context opens the
	 * store, and later contexts are ignored.
	 */
	public static SharedPreferences getTechnicalStorage(Context ctx) {
		if(storage == null) {
			storage = ctx.getSharedPreferences(TECH_PARAMS_STORE_ID, Context.MODE_PRIVATE);
		}
		return storage;
	}

	
	public static String loadStringParam(Context ctx, String paramName, String defaultValue) {
		return getTechnicalStorage(ctx).getString(paramName, defaultValue);
	}
	
	/**
	 * Returns null when the parameter was never stored.
	 */
	public static String loadStringParam(Context ctx, String paramName) {
		return loadStringParam(ctx, paramName, null);
	}
	
	/**
	 * The parameter must have been stored as a long. A value stored with another type makes the
	 * preferences read throw ClassCastException.
	 */
	public static long getLongParam(Context ctx, String paramName, long defaultValue) {
		return getTechnicalStorage(ctx).getLong(paramName, defaultValue);
	}
	
	public static boolean getBooleanParam(Context ctx, String paramName, boolean defaultValue) {
		return getTechnicalStorage(ctx).getBoolean(paramName, defaultValue);
	}

	
	public static void storeStringParam(Context ctx, String paramName, String value) {
		SharedPreferences.Editor editor = getTechnicalStorage(ctx).edit();
		editor.putString(paramName, value);
		// commit() writes synchronously, so the value is on disk before this method returns. Avoid
		// calling it in tight loops on the UI thread.
		editor.commit();
		if(Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format("Saved param (%s => %s) to storage", 
			paramName, value));
	}
	
	public static void storeLongParam(Context ctx, String paramName, long value) {
		SharedPreferences.Editor editor = getTechnicalStorage(ctx).edit();
		editor.putLong(paramName, value);
		editor.commit();
		if(Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format("Saved param (%s => %d) to storage", 
			paramName, value));
	}
	
	public static void storeBooleanParam(Context ctx, String paramName, boolean value) {
		SharedPreferences.Editor editor = getTechnicalStorage(ctx).edit();
		editor.putBoolean(paramName, value);
		editor.commit();
		if(Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format("Saved param (%s => %b) to storage", 
			paramName, value));
	}

	
	/**
	 * Removing a parameter that was never stored leaves the store unchanged.
	 */
	public static void deleteParam(Context ctx, String paramName) {
		SharedPreferences.Editor editor = getTechnicalStorage(ctx).edit();
		editor.remove(paramName);
		editor.commit();
	}

}
