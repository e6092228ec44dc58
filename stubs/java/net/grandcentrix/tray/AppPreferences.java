package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

import net.grandcentrix.tray.core.ItemNotFoundException;

/**
 * Stand-in for the Tray library's AppPreferences (Tray is not on Maven Central): the app's
 * key/value store, kept here in one SharedPreferences file. As in Tray, every value is stored as
 * text and converted when read, so a value put as an int can be read back with getLong, and a
 * short put through put(String, int) reads back with getInt. A value that does not convert throws
 * NumberFormatException, as Tray throws its own runtime exception.
 */
public class AppPreferences {

    /** Name of the SharedPreferences file that holds the store. */
    private static final String FILE_NAME = "tray_app_preferences";

    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /** Returns the value of key, or throws when the key holds no value. */
    public String getString(String key) throws ItemNotFoundException {
        String value = read(key);
        if (value == null) {
            throw new ItemNotFoundException("Value for Key <" + key + "> not found");
        }
        return value;
    }

    public String getString(String key, String defaultValue) {
        String value = read(key);
        return value == null ? defaultValue : value;
    }

    public int getInt(String key, int defaultValue) {
        String value = read(key);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public long getLong(String key, long defaultValue) {
        String value = read(key);
        return value == null ? defaultValue : Long.parseLong(value.trim());
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = read(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public boolean put(String key, String value) {
        return preferences.edit().putString(key, value).commit();
    }

    public boolean put(String key, int value) {
        return put(key, String.valueOf(value));
    }

    public boolean put(String key, long value) {
        return put(key, String.valueOf(value));
    }

    public boolean put(String key, boolean value) {
        return put(key, String.valueOf(value));
    }

    /** Reads any stored value as text, so a value written by another writer of the file converts too. */
    private String read(String key) {
        Object value = preferences.getAll().get(key);
        return value == null ? null : String.valueOf(value);
    }
}
