/*
 * Static helpers over two kinds of SharedPreferences. Global values live in the app's default
 * preferences file; local values live in a private file whose name the caller gives. Each getter
 * returns the supplied default when the key is absent. Each write or removal opens a new editor
 * and commits it with apply, which updates memory at once and writes the file in the background.
 * The context always comes from LyricallyApp.
 */
package com.cydanix.lyricwiki.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cydanix.lyricwiki.LyricallyApp;

import java.util.HashMap;

public final class Preferences {
    @SuppressWarnings("unchecked")
    public static HashMap<String, ?> getAllLocal(String name) {
        return (HashMap<String, ?>) getLocalPrefs(name).getAll();
    }

    private static Context getContext() {
        return LyricallyApp.getContext();
    }

    public static long getGlobalLong(String key, long defValue) {
        return getGlobalPrefs().getLong(key, defValue);
    }

    private static SharedPreferences getGlobalPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    private static SharedPreferences.Editor getGlobalPrefsEditor() {
        return getGlobalPrefs().edit();
    }

    public static String getGlobalString(String key, String defValue) {
        return getGlobalPrefs().getString(key, defValue);
    }

    public static boolean getLocalBoolean(String name, String key, boolean defValue) {
        return getLocalPrefs(name).getBoolean(key, defValue);
    }

    public static int getLocalInt(String name, String key, int defValue) {
        return getLocalPrefs(name).getInt(key, defValue);
    }

    /**
     * MODE_PRIVATE keeps the file to this app. Android returns the same instance for the same
     * name, so reads see earlier apply calls at once.
     */
    private static SharedPreferences getLocalPrefs(String name) {
        return getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getLocalPrefsEditor(String name) {
        return getLocalPrefs(name).edit();
    }

    /**
     * Removing an absent key changes nothing; afterwards the getters return their defaults for it.
     */
    public static void removeGlobal(String key) {
        SharedPreferences.Editor editor = getGlobalPrefsEditor();
        editor.remove(key);
        editor.apply();
    }

    public static void removeLocal(String name, String key) {
        SharedPreferences.Editor editor = getLocalPrefsEditor(name);
        editor.remove(key);
        editor.apply();
    }

    /**
     * The storeGlobal and storeLocal overloads differ only in value type; reading a key with a
     * getter of another type throws ClassCastException.
     */
    public static void storeGlobal(String key, long value) {
        SharedPreferences.Editor editor = getGlobalPrefsEditor();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void storeGlobal(String key, String value) {
        SharedPreferences.Editor editor = getGlobalPrefsEditor();
        editor.putString(key, value);
        editor.apply();
    }

    public static void storeLocal(String name, String key, boolean value) {
        SharedPreferences.Editor editor = getLocalPrefsEditor(name);
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void storeLocal(String name, String key, int value) {
        SharedPreferences.Editor editor = getLocalPrefsEditor(name);
        editor.putInt(key, value);
        editor.apply();
    }

    public static void storeLocal(String name, String key, long value) {
        SharedPreferences.Editor editor = getLocalPrefsEditor(name);
        editor.putLong(key, value);
        editor.apply();
    }
}
