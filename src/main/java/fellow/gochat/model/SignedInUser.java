/*
 * Adds a login token to a User and persists the signed-in identity through SecurePreferences.
 * Every method uses the same password constant and file name, so each one opens the same store.
 */
package fellow.gochat.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.annotations.SerializedName;
import com.securepreferences.SecurePreferences;

/**
 * Decorate a User with authentication properties.
 */
public class SignedInUser extends User{
    private static final String PASS = "PLACEHOLDER_PREFS_PASSWORD";
    private static final String SINGED_IN_USER_PREF_FILE = "signed_in_prefs.xml";

    @SerializedName("token")
    public String token = null;

    /**
     * Returns null when no token key is stored. Other missing fields default to null, and uid
     * defaults to 0.
     */
    public static SignedInUser localLoad(Context ctx) {

        SharedPreferences prefs = new SecurePreferences(ctx, PASS, SINGED_IN_USER_PREF_FILE);
        SignedInUser u = null;
        if(prefs.contains("token")) {
            u = new SignedInUser();
            u.token = prefs.getString("token", null);
            u.name = prefs.getString("name", null);
            u.uid = prefs.getLong("uid", 0);
            u.icon = prefs.getString("icon", null);
        }

        return u;
    }

    public void writePref(Context ctx) {
        SharedPreferences prefs = new SecurePreferences(ctx, PASS, SINGED_IN_USER_PREF_FILE);
        // commit writes before returning, unlike apply.
        prefs.edit()
                .putString("token", token)
                .putLong("uid", uid)
                .putString("name", name)
                .putString("icon", icon)
                .commit();
    }

    /**
     * Removes every key, so a later localLoad returns null.
     */
    public static void clearPref(Context ctx) {
        SharedPreferences prefs = new SecurePreferences(ctx, PASS, SINGED_IN_USER_PREF_FILE);
        prefs.edit()
                .clear()
                .commit();
    }
}
