package com.ralriren.blueline;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;

import java.lang.reflect.Field;

/**
 * Shared helpers: the Android version switch, the app's preferences and the default font.
 */
public class Utils {
	// Android 4.3 (API 18) and later keep the private key in the AndroidKeyStore
	public final static boolean IS_JB43 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;

	private final static String PREFS = "BlueLinePrefs";

	// A key never saved reads as "NULL"
	public static String getFromPrefs(Context context, String key) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		return prefs.getString(key, "NULL");
	}

	public static void saveToPrefs(Context context, String key, String value) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		prefs.edit().putString(key, value).commit();
	}

	// Puts the font asset in place of the Typeface static field of that name
	public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
		Typeface font = Typeface.createFromAsset(context.getAssets(), fontAssetName);
		try {
			Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
			field.setAccessible(true);
			field.set(null, font);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
}
