/*
 * Stand-in for the maker's own helper library nine.material (no registry serves it): Utils holds
 * the toast, purchase gate, preference and resource helpers, written from what the app's callers
 * use.
 */
package nine.material;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import java.util.Set;

import nine.material.vending.StoreActivity;

public class Utils {

    public static void Toast(Context context, String message) {
        android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_SHORT).show();
    }

    public static class Action {
        // The purchase gate: true (after showing the upgrade dialog) when the user has not paid
        public static boolean ShowUpgradeDialog(Context context) {
            if (StoreActivity.PremiumUserLvl(context))
                return false;
            new AlertDialog.Builder(context)
                    .setTitle("Upgrade")
                    .setMessage("Upgrade to unlock this option")
                    .setPositiveButton("OK", null)
                    .show();
            return true;
        }
    }

    public static class Pref {
        // A stored string as int; def when missing, empty or not a number
        public static int StringToIntValue(SharedPreferences pref, String key, int def) {
            String value = pref.getString(key, "");
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        // A stored string set as ints; the string-array resource when unset
        public static int[] StringSetToIntArrayValue(Context context, SharedPreferences pref, String key, int arrayRes) {
            Set<String> set = pref.getStringSet(key, null);
            String[] values = set != null ? set.toArray(new String[0])
                    : context.getResources().getStringArray(arrayRes);
            int[] result = new int[values.length];
            for (int i = 0; i < values.length; i++)
                result[i] = Integer.parseInt(values[i]);
            return result;
        }
    }

    public static class Resource {
        public static boolean IsDarkTheme(Context context) {
            return android.support.v7.preference.PreferenceManager
                    .getDefaultSharedPreferences(context).getBoolean("dark_theme", false);
        }

        public static int GetColor(Context context, int colorRes) {
            return ContextCompat.getColor(context, colorRes);
        }
    }
}
