/*
 * Sets up shared SDK state when the application process starts. It stores itself as the context,
 * fills PlatformManager with new configuration objects, and selects the platform and the debug
 * flag. It then runs the PlatformManager and DataCache setup with itself as the context. MultiDex
 * is installed before onCreate, and WorkManager gets a default configuration.
 */
package com.unity3d.player;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.work.Configuration;

import com.zallavel.lib_commons.AdjustConfig;
import com.zallavel.lib_commons.CallBackConfig;
import com.zallavel.lib_commons.CommonConfig;
import com.zallavel.lib_commons.DataCache;
import com.zallavel.lib_commons.Platform;
import com.zallavel.lib_commons.SaveKey;
import com.zallavel.lib_commons.SfAdConfig;
import com.zallavel.sdk_manager.PlatformManager;

public class SfApplication extends Application implements Configuration.Provider {

    @Override
    public void onCreate() {
        super.onCreate();
        SdkManager.context = this;
        PlatformManager.sfAdConfig = new SfAdConfig();
        PlatformManager.adjustConfig = new AdjustConfig();
        PlatformManager.saveKey = new SaveKey();
        PlatformManager.callBackConfig = new CallBackConfig();
        PlatformManager.commonConfig = new CommonConfig();
        // 设置联运平台Platform.
        PlatformManager.sfAdConfig.currentPlatform = Platform.GOOGLE_Max;
        PlatformManager.sfAdConfig.isDebug = false;
        // 初始化联运SDK参数.
        PlatformManager.initParam(this);
        // Assigned after initParam, so this false overrides any value initParam may have set on
        // the flag.
        PlatformManager.adjustConfig.IsNativeSendAdjust = false;
        DataCache.getInstance().initSdk(this);
        PlatformManager.getUuid(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Android calls attachBaseContext before onCreate, so secondary dex files are loaded
        // before any of onCreate's code runs.
        MultiDex.install(this);
    }

    /**
     * WorkManager, which the ad network SDK schedules its work on, starts on first use with this
     * configuration.
     */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }


}
