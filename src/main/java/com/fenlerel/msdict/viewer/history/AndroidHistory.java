package com.fenlerel.msdict.viewer.history;

import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Lookup history, oldest first, kept in preferences as a count and one string per entry.
 */
public class AndroidHistory extends ArrayList<String> {
    private static final String KEY_COUNT = "count";

    /**
     * @return the stored history, or null when none was stored under prefix.
     */
    public static AndroidHistory readFromPrefs(SharedPreferences prefs, String prefix) {
        int count = prefs.getInt(prefix + KEY_COUNT, -1);
        if (count < 0)
            return null;
        AndroidHistory history = new AndroidHistory();
        for (int i = 0; i < count; i++)
            history.add(prefs.getString(prefix + i, ""));
        return history;
    }

    public void writeToPrefs(SharedPreferences.Editor editor, String prefix) {
        editor.putInt(prefix + KEY_COUNT, size());
        for (int i = 0; i < size(); i++)
            editor.putString(prefix + i, get(i));
    }
}
