/*
 * Reads and writes one string under the key language in the preferences file com.evtator.evtator.
 * LoadingActivityTest reads first_time from the same file.
 */
package com.evtator.free.utils.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the language that the stored knots were fetched in.
 */
public class LanguageHelper {

    private static final String KEY_LANGUAGE = "language";

    /** The stored language, or null before it was ever set. */
    public static String getLanguage(Context context) {
        return preferences(context).getString(KEY_LANGUAGE, null);
    }

    public static void setLanguage(Context context, String language) {
        // commit writes synchronously, so a read made right after sees the new value.
        preferences(context).edit().putString(KEY_LANGUAGE, language).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("com.evtator.evtator", Context.MODE_PRIVATE);
    }
}
