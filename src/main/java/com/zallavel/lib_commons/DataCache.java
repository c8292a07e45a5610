/*
 * Keeps one process-wide DataCache that wraps a private SharedPreferences file. initSdk must run
 * before any setString or getString call, because sp stays null until then and those calls would
 * throw a NullPointerException.
 */
package com.zallavel.lib_commons;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class DataCache {
    public SharedPreferences sp;
    public  static DataCache instance;

    public static DataCache getInstance() {
        if (instance == null) {
            instance = new DataCache();
        }
        return instance;
    }

    public void initSdk(Context context) {
        sp =  context.getSharedPreferences("SFPLAYNET",Context.MODE_PRIVATE);
    }
    public void setString( String key,String data ) {
        sp.edit().putString( key,data ).apply();
    }

    /**
     * Writes each entry with its own edit and apply, so an empty map writes nothing.
     */
    public  void setString(Map<String,String> strMap)
    {
        for (Map.Entry<String,String> item: strMap.entrySet())
        {
            sp.edit().putString(item.getKey(),item.getValue()).apply();
        }
    }

    public String getString(String key,String defaultValue) {
        return  sp.getString( key,defaultValue );
    }
}
