package cn.selnelin.iptv;

import android.content.Context;

/**
 * 应用的配置存储
 */
public class SharedPreferencesHandler {
    private static final String PREFERENCES_NAME = "PhotoFrame";

    private SharedPreferencesHandler() {
    }

    public static void putString(Context context, String key, String value) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static String getString(Context context, String key, String defValue) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }
}
