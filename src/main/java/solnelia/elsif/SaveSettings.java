/*
 * Reads and writes single string and int values in a private SharedPreferences file named after
 * the app_name resource. Every call opens the preferences by that name, so all methods share the
 * same store.
 */
package solnelia.elsif;

import android.content.Context;
import android.content.SharedPreferences;

public class SaveSettings {

    public static String getStringSetting(Context ctxt, String stringName, String defaultValue) {

        SharedPreferences sharedpreferences = ctxt.getSharedPreferences(ctxt.getString(R.string.app_name), Context.MODE_PRIVATE);
        // Returns defaultValue when the key is absent. If the key holds another type,
        // SharedPreferences throws ClassCastException.
        return sharedpreferences.getString(stringName, defaultValue);

    }

    public static void setStringSetting(Context ctxt, String stringName, String value) {
        SharedPreferences sharedpreferences = ctxt.getSharedPreferences(ctxt.getString(R.string.app_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        editor.putString(stringName, value);
        // commit writes synchronously and blocks the caller until the value is stored. Its boolean
        // result is ignored.
        editor.commit();
    }

    public static int getIntSetting(Context ctxt, String intName, int defaultValue) {
        SharedPreferences sharedpreferences = ctxt.getSharedPreferences(ctxt.getString(R.string.app_name), Context.MODE_PRIVATE);
        return sharedpreferences.getInt(intName, defaultValue);
    }


    public static void setIntSetting(Context ctxt, String intName, int value) {
        SharedPreferences sharedpreferences = ctxt.getSharedPreferences(ctxt.getString(R.string.app_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        // Uses the same file as the string settings, so a name used for both types overwrites the
        // other value.
        editor.putInt(intName, value);
        editor.commit();
    }

}
