/*
 * A static facade chooses one advertising platform implementation from sfAdConfig.currentPlatform,
 * builds it by reflection, caches it in platform, and forwards ad, analytics, permission and
 * lifecycle calls to it. Most forwarding methods pass the shared activity, viewGroup or sfAdConfig
 * fields, so those fields must be assigned before the matching calls. Some listeners are wrapped
 * before they are forwarded and others go through as they are. The login methods do not use the
 * platform instance. They look up a login manager class by name, adapt its nested callback
 * interfaces through dynamic proxies, and report an empty string or false when any reflective step
 * throws.
 */
package com.zallavel.sdk_manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.zallavel.lib_commons.AdjustConfig;
import com.zallavel.lib_commons.CallBackConfig;
import com.zallavel.lib_commons.CommonConfig;
import com.zallavel.lib_commons.PlatformCommon;
import com.zallavel.lib_commons.SaveKey;
import com.zallavel.lib_commons.SfAdConfig;
import com.zallavel.lib_commons.SfAdInitListener;
import com.zallavel.lib_commons.SfBannerListener;
import com.zallavel.lib_commons.SfInsertAdListener;
import com.zallavel.lib_commons.SfRewardVideoListener;
import com.zallavel.lib_commons.SfSdkInitListener;
import com.zallavel.ad.manager.AdInitListenerWrapper;
import com.zallavel.ad.manager.BannerListenerWrapper;
import com.zallavel.ad.manager.InitListenerWrapper;
import com.zallavel.ad.manager.RewardVideoListenerWrapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

public class PlatformManager {
    /**
     * Cached implementation returned by getInstance. It stays null until createPlatform succeeds,
     * so a failed creation is retried on the next call.
     */
    public static PlatformCommon platform;
    /**
     * Shared Activity passed to most forwarding calls. Methods that take their own Activity
     * parameter (MaxEvent, GetAdjustId, score, login, logout, switchAccount) use that parameter
     * instead.
     */
    public static Activity activity;
    /**
     * Container that only initNative passes on to the platform.
     */
    public static ViewGroup viewGroup;
    public static CommonConfig commonConfig;
    public static AdjustConfig adjustConfig;
    public static SaveKey saveKey;
    public static CallBackConfig callBackConfig;
    /**
     * Read by getInstance to pick the platform, passed whole to initSDK and initDanJiSDK, and the
     * source of the banner id in initBanner. It must be non-null before the first getInstance
     * call, because the switch reads currentPlatform directly.
     */
    public static SfAdConfig sfAdConfig;


    /**
     * Synchronized so that concurrent first calls build a single instance. If currentPlatform
     * matches no case, or createPlatform returns null, this returns null and platform stays null.
     * For example, OPPO loads the OppoManager class in the lib_oppo_sdk package once, and every
     * later call returns that cached object.
     */
    public static synchronized PlatformCommon getInstance() {

        if (platform == null) {
            switch (sfAdConfig.currentPlatform) {
                case VIVO:
                    platform = createPlatform("com.zallavel.lib_vivo_sdk.VivoManager");
                    break;
                case _233:
                    platform = createPlatform("com.zallavel.lib_233_sdk.Platform233Manager");
                    break;
                case _4399:
                    platform = createPlatform("com.zallavel.lib_4399_sdk.Platform4399Manager");
                    break;
                case OPPO:
                    platform = createPlatform("com.zallavel.lib_oppo_sdk.OppoManager");
                    break;
                case XIAOMI:
                    platform = createPlatform("com.zallavel.lib_xiaomi_sdk.XiaoMiManager");
                    break;
                case GOOGLE:
                    platform = createPlatform("com.zallavel.sdkad.GoogleManager");
                    break;
                case GOOGLE_Max:
                    platform = createPlatform("com.zallavel.ggMax.GoogleMaxManager");
                    break;
                case GOOGLE_ADmob:
                    platform = createPlatform("com.zallavel.ggAdmob.GoogleADMobManager");
                    break;
                case OHAYOO:
                    platform = createPlatform("com.zallavel.lib_ohayoo_sdk.OppoManager");
                    break;
                case BYTEDANCE:
                    platform = createPlatform("com.zallavel.lib_gdt_sdk.GdtManager");
                    break;
            }
        }
        return platform;
    }

    /**
     * Needs a public no-argument constructor, because getConstructor only finds public ones. Each
     * caught reflective failure is logged and leads to null. A class that does not implement
     * PlatformCommon fails the cast with a ClassCastException, which is not caught here.
     */
    public static PlatformCommon createPlatform(String classPath) {
        try {
            // 通过类路径字符串实例化目标类
            Class<?> clazz = Class.forName(classPath);
            Constructor<?> constructor = clazz.getConstructor();
            return (PlatformCommon) constructor.newInstance();
        } catch (ClassNotFoundException e) {
            Log.e("error", "--------ClassNotFoundException--------" + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e("error", "--------NoSuchMethodException--------" + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e("error", "--------IllegalAccessException--------" + e.getMessage());
        } catch (InstantiationException e) {
            Log.e("error", "--------InstantiationException--------" + e.getMessage());
        } catch (InvocationTargetException e) {
            // InvocationTargetException means the constructor itself threw. The logs that follow
            // unwrap the exception it threw, or print the wrapper's own stack when no cause is
            // set.
            Log.e("error", "--------InvocationTargetException-----" + e.getCause());
            // 获取真正的异常原因
            Throwable cause = e.getCause();
            if (cause != null) {
                Log.e("error", "--------InvocationTargetException---------真正错误类型: " + cause.getClass().getName());
                Log.e("error", "--------InvocationTargetException---------真正错误信息: " + cause.getMessage());
                cause.printStackTrace();
            } else {
                Log.e("error", "--------InvocationTargetException---------cause为null, 打印e堆栈:");
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * 初始化参数配置
     *
     * @param context
     */
    public static void initParam(Context context) {
        getInstance().initParam(context);
    }


    /**
     * 初始化sdk
     *
     * @param isDebug 是否调试模式
     */
    public static void initSDK(SfSdkInitListener sfSdkInitListener, boolean isDebug) {
        // The caller's listener is wrapped in InitListenerWrapper before the platform sees it.
        getInstance().initSDK(sfAdConfig, activity, new InitListenerWrapper(sfSdkInitListener), isDebug);
    }

    /**
     * 获取UUid
     */
    public static String getUuid(Context context) {
        return getInstance().getUuid(context);
    }

    /**
     * 单机SDK初始化
     *
     * @param application
     */
    public static void initDanJiSDK(Application application, SfAdInitListener sfAdInitListener) {
        // Uses the Application instead of the shared activity, so it can run before any activity
        // has been assigned.
        getInstance().initDanJiSdk(application, sfAdConfig, new AdInitListenerWrapper(sfAdInitListener));
    }

    /**
     * 初始化插屏广告加载
     */
    public static void initInsertAd(SfInsertAdListener sfInsertAdListener) {
        // Both float arguments are fixed at 0.0f, and the listener is passed without a wrapper.
        getInstance().initInsertAd(0.0f, 0.0f, activity, sfInsertAdListener);
    }

    /**
     * 展示插屏广告
     *
     * @param adId 插屏广告id
     */
    public static void showInsertAd(String adId, SfInsertAdListener sfInsertAdListener) {
        getInstance().showInsertAd(activity, adId, sfInsertAdListener);
    }

    /**
     * Uses the activity parameter, which shadows the static field.
     */
    public static void MaxEvent(Activity activity, String key, Map<String, String> value) {
        getInstance().MaxEvent(activity, key, value);
    }

    public static void AdjustEvent(String value) {
        getInstance().AdjustEvent(value);
    }

    /**
     * The overload with revenue and currency forwards the same three values that
     * AdjustRevenueEvent receives, but to a different platform method.
     */
    public static void AdjustEvent(String adRevenue, float revenue, String currency) {
        getInstance().AdjustEvent(adRevenue, revenue, currency);
    }

    public static void AdjustRevenueEvent(String adRevenue, float revenue, String currency) {
        getInstance().AdjustRevenueEvent(adRevenue, revenue, currency);
    }

    public static void FireBaseEvent(String value) {
        getInstance().FireBaseEvent(value);
    }

    public static void FireBaseEvent(String key, String value) {
        getInstance().FireBaseEvent(key, value);
    }


    /**
     * 获取adId
     */
    public static void GetAdjustId(Activity activity) {
        // Uses the activity parameter rather than the shared field.
        getInstance().GetAdjustId(activity);
    }

    public static void GetVerifiedInfo() {
        getInstance().GetVerifiedInfo();
    }


    /**
     * ab分流
     */
    public static void SetABtype(String abType, String mainLanguage, String ipAddressTitle, String country) {
        getInstance().SetABtype(abType, mainLanguage, ipAddressTitle, country);
    }


    /**
     * adDebug
     */
    public static void DeBugLog(String key, String value) {
        // The login methods also log through this method, so their logging goes through
        // getInstance too.
        getInstance().DeBugLog(key, value);
    }

    /**
     * 退出
     */
    public static void exit() {
        // Hands the shared activity to the platform's exit.
        getInstance().exit(activity);
    }

    /**
     * 销毁广告
     */
    public static void destroyAd() {
        getInstance().destroyAd();
    }

    public static void initNative(String adId) {
        // The only forwarding call that passes viewGroup, so viewGroup should be set first.
        getInstance().initNative(activity, adId, viewGroup);
    }

    /**
     * 展示信息流
     */
    public static void showNative(SfAdInitListener sfAdInitListener) {
        getInstance().showNative(activity, sfAdInitListener);
    }

    /**
     * 隐藏信息流
     */
    public static void hideNative() {
        getInstance().hideNative(activity);
    }

    /**
     * 展示插页信息流
     */
    public static void showInterNative(SfAdInitListener sfAdInitListener) {
        getInstance().showInterNative(activity, sfAdInitListener);
    }

    /**
     * 隐藏插页信息流
     */
    public static void hideInterNative() {
        getInstance().hideInterNative(activity);
    }

    public static void initBanner(boolean isAutoRefresh, boolean isBottom, Integer maxWidth, Integer maxHeight, int width, int height, SfBannerListener bannerListener) {
        // The ad id comes from sfAdConfig.bannerId, not from a parameter. maxWidth and maxHeight
        // are boxed Integer values and are forwarded as they are, null included.
        getInstance().initBanner(sfAdConfig.bannerId, isAutoRefresh, isBottom, maxWidth, maxHeight, width, height, activity, new BannerListenerWrapper(bannerListener));
    }

    /**
     * 加载banner广告
     */
    public static void loadBanner() {
        // loadBanner, showExistBanner and hideBanner pass only the shared activity and depend on
        // the platform keeping the banner state that initBanner created.
        getInstance().loadBanner(activity);
    }

    /**
     * 显示banner广告
     */
    public static void showExistBanner() {
        getInstance().showExistBanner(activity);
    }

    /**
     * 隐藏banner广告
     */
    public static void hideBanner() {
        getInstance().hideBanner(activity);
    }


    public static void initVideoAd(boolean isShow, SfRewardVideoListener rewardVideoListener) {
        // Both float arguments are fixed at 0.0f and the listener is passed unwrapped.
        // showVideoAd, by contrast, wraps its listener.
        getInstance().initVideoAd(activity, 0.0f, 0.0f, isShow, rewardVideoListener);
    }

    /**
     * 展示视频广告
     */
    public static void showVideoAd(String adId, SfRewardVideoListener sfRewardVideoListener) {
        getInstance().showVideoAd(activity, adId, new RewardVideoListenerWrapper(sfRewardVideoListener));
    }

    /**
     * 显示icon广告
     *
     * @param adId icon广告id
     * @param x    横坐标
     * @param y    纵坐标
     */
    public static void showIconAd(String adId, int x, int y) {
        // Maps to the platform's float icon methods. x and y are forwarded unchanged.
        getInstance().showFloatIconAd(activity, adId, x, y);
    }

    public static void initIconAd(String id) {
        getInstance().initFloatIconAd(activity, id);
    }

    /**
     * 关闭icon广告
     */
    public static void hideIconAd(String adId) {
        // Only the ad id is passed here, with no activity.
        getInstance().hideFloatIconAd(adId);
    }

    /**
     * 弹出评分
     */
    public static void score(Activity activity) {
        getInstance().score(activity);
    }

    // ──────────────────── 登录 ────────────────────

    /**
     * CP 登录结果回调
     */
    public interface LoginResultCallback {
        /**
         * Receives the user id, or an empty string when the login call could not be made.
         */
        void onResult(String userId);
    }

    public interface LoginCredentialResultCallback {
        void onResult(String credential);
    }

    /**
     * 登出结果回调
     */
    public interface LogoutResultCallback {
        /**
         * Receives false when the logout call fails or reports no Boolean.
         */
        void onResult(boolean success);
    }

    /**
     * 拉起登录
     */
    public static void login(Activity activity, LoginResultCallback callback) {
        // A null callback returns before any reflection, so nothing is started. The nested
        // LoginCallback interface is looked up by its binary name, with $ separating it from
        // SfLoginManager.
        if (callback == null) return;
        try {
            Class<?> loginManager = Class.forName("com.zallavel.login.SfLoginManager");

            Method method = loginManager.getMethod("login", Activity.class, Class.forName("com.zallavel.login.SfLoginManager$LoginCallback"));
            // Invoked with a null receiver, so login must be a static method. The proxy handler
            // reacts only to onResult and returns null for every other method.
            method.invoke(null, activity, Proxy.newProxyInstance(Class.forName("com.zallavel.login.SfLoginManager$LoginCallback").getClassLoader(), new Class<?>[]{Class.forName("com.zallavel.login.SfLoginManager$LoginCallback")}, (proxy, m, args) -> {
                if ("onResult".equals(m.getName())) {
                    // A missing or null first argument becomes an empty string, and any other
                    // value is converted with String.valueOf. For example, a Long 42 becomes "42".
                    String userId = (args != null && args.length > 0 && args[0] != null) ? String.valueOf(args[0]) : "";
                    if (callback != null) callback.onResult(userId);
                }
                return null;
            }));
        } catch (Exception e) {
            // Any exception, such as a missing class or method or one thrown inside login, is
            // logged and reported as an empty user id.
            DeBugLog("SFLoginSDK", "Open login failed: " + e.getMessage());
            if (callback != null) callback.onResult("");
        }
    }

    public static void getLoginCredential(Context context, LoginCredentialResultCallback callback) {
        if (callback == null) return;
        try {
            Class<?> loginManager = Class.forName("com.zallavel.login.SfLoginManager");
            // Follows the same pattern as login, but calls the static getLoginCredential(Context,
            // CredentialCallback) and delivers an empty string when the credential argument is
            // absent.
            Method method = loginManager.getMethod("getLoginCredential", Context.class, Class.forName("com.zallavel.login.SfLoginManager$CredentialCallback"));
            method.invoke(null, context, Proxy.newProxyInstance(Class.forName("com.zallavel.login.SfLoginManager$CredentialCallback").getClassLoader(), new Class<?>[]{Class.forName("com.zallavel.login.SfLoginManager$CredentialCallback")}, (proxy, m, args) -> {
                if ("onResult".equals(m.getName())) {
                    String credential = (args != null && args.length > 0 && args[0] != null) ? String.valueOf(args[0]) : "";
                    if (callback != null) callback.onResult(credential);
                }
                return null;
            }));
        } catch (Exception e) {
            DeBugLog("SFLoginSDK", "GetLoginCredential failed: " + e.getMessage());
            if (callback != null) {
                callback.onResult("");
            }
        }
    }

    /**
     * 获取当前登录用户 id
     *
     * @return 登录用户 id
     */
    public static String getLoginUserId(Context context) {
        try {
            Class<?> loginManager = Class.forName("com.zallavel.login.SfLoginManager");
            // Synchronous: the static getUserId result is read directly, with no callback.
            Method method = loginManager.getMethod("getUserId", Context.class);
            Object result = method.invoke(null, context);
            // A null result becomes an empty string, and any other object is converted with
            // String.valueOf.
            return result == null ? "" : String.valueOf(result);
        } catch (Exception e) {
            DeBugLog("SFLoginSDK", "GetLoginUserId failed: " + e.getMessage());
            return "";
        }
    }

    /**
     * 登出
     *
     * @param activity 当前 Activity
     * @param callback 登出结果回调
     */
    public static void logout(Activity activity, LogoutResultCallback callback) {
        // Unlike the other login methods, a null callback does not stop the logout call. Only the
        // result is dropped, because the handler checks callback before calling it.
        try {
            Class<?> loginManager = Class.forName("com.zallavel.login.SfLoginManager");
            Method method = loginManager.getMethod("logout", Activity.class, Class.forName("com.zallavel.login.SfLoginManager$LogoutCallback"));
            method.invoke(null, activity, Proxy.newProxyInstance(Class.forName("com.zallavel.login.SfLoginManager$LogoutCallback").getClassLoader(), new Class<?>[]{Class.forName("com.zallavel.login.SfLoginManager$LogoutCallback")}, (proxy, m, args) -> {
                if ("onResult".equals(m.getName()) && callback != null) {
                    boolean success = false;
                    // success becomes true only when the first argument is a Boolean holding true.
                    // A missing argument or any other type leaves it false.
                    if (args != null && args.length > 0 && args[0] instanceof Boolean) {
                        success = (Boolean) args[0];
                    }
                    callback.onResult(success);
                }
                return null;
            }));
        } catch (Exception e) {
            DeBugLog("SFLoginSDK", "Logout failed: " + e.getMessage());
            // Failures report false through the callback when one is given.
            if (callback != null) callback.onResult(false);
        }
    }

    /**
     * 切号
     *
     * @param activity 当前 Activity
     * @param callback 切号结果回调，返回新用户 id
     */
    public static void switchAccount(Activity activity, LoginResultCallback callback) {
        if (callback == null) return;
        try {
            Class<?> loginManager = Class.forName("com.zallavel.login.SfLoginManager");
            // Reuses the LoginCallback interface, so the new user id arrives exactly as it does in
            // login, with an empty string when it is missing.
            Method method = loginManager.getMethod("switchAccount", Activity.class, Class.forName("com.zallavel.login.SfLoginManager$LoginCallback"));
            method.invoke(null, activity, Proxy.newProxyInstance(Class.forName("com.zallavel.login.SfLoginManager$LoginCallback").getClassLoader(), new Class<?>[]{Class.forName("com.zallavel.login.SfLoginManager$LoginCallback")}, (proxy, m, args) -> {
                if ("onResult".equals(m.getName())) {
                    String userId = (args != null && args.length > 0 && args[0] != null) ? String.valueOf(args[0]) : "";
                    if (callback != null) callback.onResult(userId);
                }
                return null;
            }));
        } catch (Exception e) {
            DeBugLog("SFLoginSDK", "Switch account failed: " + e.getMessage());
            // callback is known to be non-null here because of the early return at the top.
            callback.onResult("");
        }
    }

    /**
     * 请求权限
     */
    public static void requestPermission() {
        // Passes the shared activity, which must already be set.
        getInstance().requestPermission(activity);
    }

    /**
     * 打开休闲榜单
     */
    public static void jumpLeisureSubject() {
        getInstance().jumpLeisureSubject();
    }


    public static void onPause() {
        // onPause, onResume and onDestroy pass the host lifecycle to the platform together with
        // the shared activity. onDestroy calls the platform's onDestory method.
        getInstance().onPause(activity);
    }

    public static void onResume() {
        getInstance().onResume(activity);
    }

    public static void onDestroy() {
        getInstance().onDestory(activity);
    }
}
