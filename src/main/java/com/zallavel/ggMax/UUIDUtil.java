/*
 * Hands out one random UUID per install: the first call creates it and stores it in private
 * preferences, and later calls read it back.
 */
package com.zallavel.ggMax;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One random id per install, made on first use and kept in its own preferences file.
 */
public class UUIDUtil {

    public static synchronized String GetUuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("sf_uuid", Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        // A missing value means first use; synchronized keeps two first calls from storing
        // different ids.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }
}
