/*
 * Stores login state, the device id and the push token as strings in the private "sp_token"
 * SharedPreferences file, read through one private getter that falls back to "". saveUser writes
 * all the user keys together and blanks any that the login answer lacks. clearUser removes the
 * same set, so user fields from two logins never mix. The device id and push token are not in
 * USER_KEYS, so they survive clearUser.
 */
package internal.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

import java.util.UUID;

/**
 * The logged-in user and the push token, kept in the SDK's SharedPreferences. Each getter gives ""
 * when nothing is saved.
 */
public class TokenLogic {
    /**
     * saveUser and clearUser both walk this list, so a user field added here is saved and cleared
     * together with the others.
     */
    private static final String[] USER_KEYS = {"uid", "uuid", "user_id", "user_name", "user_code", "access_token", "billing_mode"};

    private SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("sp_token", Context.MODE_PRIVATE);
    }

    private String get(Context context, String key) {
        return preferences(context).getString(key, "");
    }

    /**
     * Keeps the login answer's fields.
     */
    public void saveUser(Context context, JsonObject user) {
        SharedPreferences.Editor editor = preferences(context).edit();
        for (String key : USER_KEYS) {
            // Each listed field must be a JSON primitive, because getAsString throws on a null,
            // object or array value. For example, a uid number 42 is stored as "42".
            editor.putString(key, user.has(key) ? user.get(key).getAsString() : "");
        }
        // apply writes to disk in the background, but later reads in this process see the new
        // values at once.
        editor.apply();
    }

    public void clearUser(Context context) {
        SharedPreferences.Editor editor = preferences(context).edit();
        for (String key : USER_KEYS) {
            editor.remove(key);
        }
        editor.apply();
    }

    /**
     * A random id made on first use, so the server gives this device the same user.
     */
    public String getDeviceId(Context context) {
        String deviceId = get(context, "device_id");
        // apply makes the new id visible in memory straight away, so a second call in the same
        // process returns the same id instead of making another.
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            preferences(context).edit().putString("device_id", deviceId).apply();
        }
        return deviceId;
    }

    public void savePushToken(Context context, String token) {
        preferences(context).edit().putString("push_token", token).apply();
    }

    public String getPushToken(Context context) {
        return get(context, "push_token");
    }

    public String getUid(Context context) {
        return get(context, "uid");
    }

    public String getUuid(Context context) {
        return get(context, "uuid");
    }

    public String getUserId(Context context) {
        return get(context, "user_id");
    }

    public String getUserName(Context context) {
        return get(context, "user_name");
    }

    public String getUserCode(Context context) {
        return get(context, "user_code");
    }

    public String getAccessToken(Context context) {
        return get(context, "access_token");
    }

    public String getBillingMode(Context context) {
        return get(context, "billing_mode");
    }
}
