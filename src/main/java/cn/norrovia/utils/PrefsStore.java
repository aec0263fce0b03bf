/*
 * One shared instance reads and writes string values in private SharedPreferences files chosen by
 * name. Writes use apply, so memory changes at once and the disk write happens later.
 */
package cn.norrovia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Key-value stores kept in SharedPreferences, one file per store name.
 */
public class PrefsStore {

    private static final PrefsStore INSTANCE = new PrefsStore();

    public static PrefsStore getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Returns every entry of the file; Android's docs say the returned map must not be modified.
     */
    public Map<String, ?> getMap(Context context, String name) {
        return prefs(context, name).getAll();
    }

    public String getString(Context context, String name, String key, String defValue) {
        return prefs(context, name).getString(key, defValue);
    }

    public void put(Context context, String name, String key, String value) {
        prefs(context, name).edit().putString(key, value).apply();
    }

    public void remove(Context context, String name, String key) {
        prefs(context, name).edit().remove(key).apply();
    }
}
