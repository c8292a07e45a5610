/*
 * Builds login feature flags from the first object of the "Excel" array in the SfParamJson.json
 * asset. load reads and parses the asset, and optBoolean converts each field using a per-key
 * default. If the asset cannot be read or parsed, login is disabled and the three provider flags
 * stay true.
 */
package login;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LoginConfig {
    public final boolean loginEnabled;
    public final boolean loginGoogle;
    public final boolean loginFacebook;
    public final boolean loginEmail;

    public LoginConfig(boolean loginEnabled, boolean loginGoogle, boolean loginFacebook, boolean loginEmail) {
        this.loginEnabled = loginEnabled;
        this.loginGoogle = loginGoogle;
        this.loginFacebook = loginFacebook;
        this.loginEmail = loginEmail;
    }

    public static LoginConfig load(Context context) {
        JSONObject root = null;
        // Reads the whole asset into memory in 4096-byte chunks, then parses it as UTF-8.
        try (InputStream input = context.getAssets().open("SfParamJson.json");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            JSONArray excel = new JSONObject(output.toString(StandardCharsets.UTF_8.name()))
                    .optJSONArray("Excel");
            // An absent or empty array, or a first element that is not an object, leaves root
            // null.
            root = excel == null || excel.length() == 0 ? null : excel.optJSONObject(0);
        } catch (Exception error) {
            Log.w("SFLoginSDK", "SfParamJson missing or invalid; login module remains disabled", error);
        }

        if (root == null) {
            return new LoginConfig(false, true, true, true);
        }

        // With a parsed object, login stays off unless LoginEnabled turns it on, while each
        // provider defaults to on.
        return new LoginConfig(
                optBoolean(root, "LoginEnabled", false),
                optBoolean(root, "LoginGoogle", true),
                optBoolean(root, "LoginFacebook", true),
                optBoolean(root, "LoginEmail", true)
        );
    }

    /**
     * Booleans pass through. Numbers are true when non-zero after truncation, so 0.5 gives false.
     * Strings are trimmed: "1" and "0" map directly, "true" in any case gives true, and anything
     * else, like "yes", gives false. A missing key or JSON null returns fallback.
     */
    public static boolean optBoolean(JSONObject source, String key, boolean fallback) {
        Object value = source.opt(key);
        if (value == null || value == JSONObject.NULL) {
            return fallback;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }

        String text = String.valueOf(value).trim();
        if ("1".equals(text)) {
            return true;
        }
        if ("0".equals(text)) {
            return false;
        }
        return Boolean.parseBoolean(text);
    }
}
