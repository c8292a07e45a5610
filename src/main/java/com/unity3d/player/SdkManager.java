/*
 * Static bridge between a Unity game and native Android services. It forwards ad, analytics,
 * payment, login, vibration, store-page, clipboard and dialog requests to PlatformManager and
 * GooglePayManager, then reports results back to Unity through JavaBridge, which splits an
 * "Object.Method" name and calls UnityPlayer.UnitySendMessage. All state lives in static fields.
 * appActivity must be set by initSdk before most calls, and callback names are stored here or in
 * PlatformManager.callBackConfig before the asynchronous listeners read them. Ad preloading waits
 * until both the SDK init success callback and SetABtype have run, in either order. Purchase flows
 * pass through CheckNoPayOrder listeners into AdjustPurse, reRepay/reRepayWithGoods or
 * handlePayFailure.
 */
package com.unity3d.player;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import com.applovin.sdk.AppLovinSdk;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zallavel.googlePlay.GooglePayManager;
import com.zallavel.lib_commons.DataCache;
import com.zallavel.lib_commons.GetPriceListener;
import com.zallavel.lib_commons.HeightAndWidthUtil;
import com.zallavel.obf.max.NetworkUtil;
import com.zallavel.lib_commons.PayResumeListener;
import com.zallavel.lib_commons.SfAdInitListener;
import com.zallavel.lib_commons.SfBannerListener;
import com.zallavel.lib_commons.SfInsertAdListener;
import com.zallavel.lib_commons.SfIsPayOrderListener;
import com.zallavel.lib_commons.SfRewardVideoListener;
import com.zallavel.lib_commons.SfSdkInitListener;
import com.zallavel.sdk_manager.PlatformManager;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class SdkManager {
    /**
     * Read by initBanner, GetPackageVersion and GetSignatureSHA256 but never assigned in this
     * class, so a caller must set it before initBanner or GetPackageVersion run.
     */
    public static Context context;
    /**
     * Set by initSdk; used for UI-thread posts, the package name, system services and payment
     * calls. Most methods dereference it without a null check, so initSdk must come first.
     */
    public static UnityPlayerActivity appActivity;
    /**
     * Replaced on every preLoadVideoAd call after the old one is cancelled, so at most one delayed
     * preload is pending at a time.
     */
    private static Timer timer = new Timer();//定时器。
    /**
     * Cleared the first time showBanner takes its load branch, so that branch runs at most once
     * per process.
     */
    private static boolean loadFirst = true;
    /**
     * Written only by the banner listener registered in initBanner: true after a load, false again
     * after a failure.
     */
    private static boolean isLoadBannerSuccess = false;
    /**
     * Unity callback target for reward video events, set by showVideoAd and read by the listener
     * in preLoadVideoAd. Events from a preloaded ad therefore go to the most recent showVideoAd
     * caller, and are dropped by JavaBridge while this is still null.
     */
    private static String funNameShowVideo;
    /**
     * Set by showInsertAd and read by the interstitial listener registered in initInsertAd; it
     * stays null, and events are dropped, until the first show.
     */
    private static String funNameShowInstVideo;

    /**
     * Despite the name, nothing is set: it returns the default locale's country code. A CN country
     * paired with a non-Chinese language is reported as "None". For example en_CN gives "None",
     * zh_CN gives "CN" and en_US gives "US".
     */
    public static String setLanguage() {
        //获取当前语言------系统语言环境：Locale
        Locale locale = Locale.getDefault();

        //获取当前国家
        String country = locale.getCountry();

        //根据语言环境变量的Language判断语言
        String language = locale.getLanguage();
        if (!language.equals("zh") && "CN".equals(country)) {
            country = "None";
        }
        PlatformManager.DeBugLog("setLanguage", "lang=========" + country);
        return country;
    }


    /**
     * The activity is stored here and in PlatformManager before init starts, because the success
     * callback goes on to preloading, which needs it. On failure isSdkInitDone stays false, so
     * tryInitAd will not preload.
     */
    public static void initSdk(boolean debug, UnityPlayerActivity unityPlayerActivity) {
        appActivity = unityPlayerActivity;
        PlatformManager.activity = unityPlayerActivity;
        PlatformManager.initSDK(new SfSdkInitListener() {
            @Override
            public void onSucceed() {
                PlatformManager.DeBugLog("initSdk", "------------init SDK success------------ ");
                isSdkInitDone = true;
                tryInitAd();
            }

            @Override
            public void onFailed(String msg) {
                PlatformManager.DeBugLog("initSdk", "------------init SDK failed------------ " + msg);
            }
        }, debug);
    }

    /**
     * isSdkInitDone and isABTypeSet are the two gates checked by tryInitAd; each is only ever set
     * to true.
     */
    private static boolean isSdkInitDone = false;
    private static boolean isABTypeSet = false;
    /**
     * Sends the event straight to the AppLovin event service for appActivity, so initSdk must have
     * run first.
     */
    public static void MaxEvent(String event_name, Map<String,String> params){
        //埋点
        AppLovinSdk.getInstance(appActivity).getEventService().trackEvent(event_name, params);
    }

    /**
     * Only eventId and eventValue are forwarded; eventName is not used.
     */
    @Deprecated
    public static void onEventObject(String eventId, String eventName, String eventValue) {
        FireBaseEvent(eventId, eventValue);
    }

    public static void FireBaseEvent(String event_name) {//FireBaseEvent
        PlatformManager.FireBaseEvent(event_name);
    }

    public static void FireBaseEvent(String event_name, String value) {//FireBaseEvent
        PlatformManager.FireBaseEvent(event_name, value);
    }


    /**
     * Called from tryInitAd and again from this method's own reward, skip and failure callbacks,
     * forming a reload loop.
     */
    public static void preLoadVideoAd() {
        // Each call schedules a single preload 1000 ms later on a new Timer, ending the previous
        // Timer's thread. Reward, skip and failure all call this again, so a fresh video is always
        // queued after one finishes.
        timer.cancel();
        timer = new Timer();//定时器。
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                PlatformManager.DeBugLog("preLoadVideoAd", "preLoadVideoAd");
                //初始化视屏
                boolean isShow = false;
                initVideoAd(isShow, new SfRewardVideoListener() {
                    @Override
                    public void onVideoAdReward() {
                        preLoadVideoAd();
                        // Unity receives the text inside the brackets, because JavaBridge strips
                        // the first and last characters. Reward gives "true", show gives "false",
                        // skip gives "cancel", and failure gives an empty string.
                        JavaBridge(funNameShowVideo, "(true)");
                    }

                    @Override
                    public void onVideoAdSkip() {//关闭广告
                        PlatformManager.DeBugLog("preLoadVideoAd", "------------------4-----------------");
                        preLoadVideoAd();
                        JavaBridge(funNameShowVideo, "(cancel)");
                    }

                    @Override
                    public void onVideoAdFailed(String msg) {//展现广告失败
                        PlatformManager.DeBugLog("preLoadVideoAd", "------------------5-----------------" + msg);
                        preLoadVideoAd();
                        JavaBridge(funNameShowVideo, "()");
                    }

                    @Override
                    public void onGetRevenue(String revenue) {
                        //当广告展示成功，在此处回调广告收益
                    }

                    @Override
                    public void onVideoAdLoaded() {//视频加载成功

                    }

                    @Override
                    public void onVideoAdShow() {//视频展示成功
                        JavaBridge(funNameShowVideo, "(false)");
                    }
                });

            }
        }, 1000);

    }

    /**
     * Called by tryInitAd and again after every showInsertAd, so a new interstitial load is
     * requested each time one is shown.
     */
    public static void preloadInsertAd() {
        float w = 300f;
        float h = 400f;
        initInsertAd(w, h);
    }

    @Deprecated
    public static void preloadNativeAd() {
        String nativeADCodeId = "947155800";
        initNative(nativeADCodeId);
    }

    public static void preloadBanner() {
        initBanner();
    }

    public static void initBanner() {
        // The banner height comes from a dimen resource looked up by name at runtime. The resource
        // must exist in the app package, because getIdentifier returns 0 when it is absent and
        // getDimensionPixelSize then throws Resources.NotFoundException.
        int playerHeight = context.getResources().getDimensionPixelSize(context.getResources().getIdentifier("banner_height", "dimen", context.getPackageName()));
        PlatformManager.initBanner(false, false, null, 0, -1, playerHeight, new SfBannerListener() {
            @Override
            public void onBannerLoaded() {
                isLoadBannerSuccess = true;
            }

            @Override
            public void onBannerFailed(String msg) {
                // A failure clears the flag and calls initBanner again at once, with no delay or
                // retry count.
                isLoadBannerSuccess = false;
                initBanner();
            }

            @Override
            public void onBannerDisplay() {

            }

            @Override
            public void onBannerClosed() {

            }

            @Override
            public void onBannerClicked() {

            }

            @Override
            public void onBannerHidden() {

            }


        });
    }

    /**
     * Registers the listener that reports interstitial state to funNameShowInstVideo: -1 for load
     * failure, 1 for displayed, 2 for hidden and -2 for display failure. The width and height
     * arguments are not read here.
     */
    private static void initInsertAd(float width, float height) {
        PlatformManager.initInsertAd(new SfInsertAdListener() {
            @Override
            public void onSucceed() {//初始化成功

            }

            @Override
            public void onFailed(String msg) {//初始化失败

            }

            @Override
            public void onAdLoaded() {//预加载成功

            }

            @Override
            public void onAdLoadFailed() {//预加载失败
                JavaBridge(funNameShowInstVideo, "(-1)");
            }

            @Override
            public void onAdDisplayed() {//展示成功
                JavaBridge(funNameShowInstVideo, "(1)");
            }

            @Override
            public void onAdHidden() {//关闭成功
                JavaBridge(funNameShowInstVideo, "(2)");
            }

            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdDisplayFailed(String msg) {//展示失败

                JavaBridge(funNameShowInstVideo, "(-2)");
            }

        });
    }

    //初始化视频广告
    private static void initVideoAd(boolean isShow, SfRewardVideoListener sfRewardVideoListener) {
        PlatformManager.initVideoAd(isShow, sfRewardVideoListener);
    }

    /**
     * The callback name is stored before anything else, so that events from the listener in
     * preLoadVideoAd reach this caller.
     */
    public static void showVideoAd(String methodName) {
        funNameShowVideo = methodName;
        PlatformManager.DeBugLog("showVideoAd", "------------------1-----------------");
        // Offline, Unity gets an empty-string result immediately and no show is attempted.
        if (!NetworkUtil.isNetworkConnected(appActivity)) {
            JavaBridge(methodName, "()");
            return;
        }
        PlatformManager.DeBugLog("showVideoAd", "------------------2-----------------");
        appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String sceneId = "1";
                // This listener only acts on failure, where it reports an empty string and queues
                // a new preload. The other reward results sent to Unity in this class come from
                // the listener in preLoadVideoAd.
                PlatformManager.showVideoAd(sceneId, new SfRewardVideoListener() {

                    @Override
                    public void onVideoAdFailed(String msg) {//展现广告失败
                        PlatformManager.DeBugLog("showVideoAd", "------------------5-----------------" + msg);
                        preLoadVideoAd();
                        JavaBridge(methodName, "()");
                    }

                    @Override
                    public void onGetRevenue(String revenue) {
                        //当广告展示成功，在此处回调广告收益

                    }

                    @Override
                    public void onVideoAdLoaded() {//视频加载成功

                    }

                    @Override
                    public void onVideoAdShow() {//视频展示成功

                    }

                    @Override
                    public void onVideoAdSkip() {//关闭广告

                    }

                    @Override
                    public void onVideoAdReward() {

                    }
                });
            }
        });
    }

    @Deprecated
    public static void initNative(String nativeADCodeId) {
        PlatformManager.initNative(nativeADCodeId);
    }

    @Deprecated
    public static void showNative() {
        appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PlatformManager.showNative(new SfAdInitListener() {
                    @Override
                    public void onSucceed() {
                        //展示完成
                    }

                    @Override
                    public void onFailed(String msg) {
                        //展示失败
                    }

                    @Override
                    public void onClose() {
                        //关闭
                    }
                });
            }
        });
    }

    @Deprecated
    public static void hideNative() {
        appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PlatformManager.hideNative();
            }
        });
    }

    @Deprecated
    public static void showInterNative() {
        appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PlatformManager.showInterNative(new SfAdInitListener() {
                    @Override
                    public void onSucceed() {
                        //展示完成
                    }

                    @Override
                    public void onFailed(String msg) {
                        //展示失败
                    }

                    @Override
                    public void onClose() {
                        //关闭
                    }
                });
            }
        });
    }

    @Deprecated
    public static void hideInterNative() {
        appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PlatformManager.hideInterNative();
            }
        });
    }

    @Deprecated
    public static void initIconAd(String iconaADCodeId) {
        PlatformManager.initIconAd(iconaADCodeId);
    }

    /**
     * The given x and y are not used: x is replaced by the screen width minus 100, and y is passed
     * as 0.
     */
    @Deprecated
    public static void showIconAd(String iconaADCodeId, int x, int y) {
        x = HeightAndWidthUtil.screenWidth - 100;
        PlatformManager.showIconAd(iconaADCodeId, x, 0);
    }

    @Deprecated
    public static void hideIconAd(String iconaADCodeId) {
        PlatformManager.hideIconAd(iconaADCodeId);
    }

    public static void onPause() {
        PlatformManager.onPause();
    }

    public static void onResume() {
        PlatformManager.onResume();
    }

    /**
     * For example, the first call before any banner has loaded asks PlatformManager.loadBanner.
     * Any later call, or any call after a successful load, goes to showExistBanner, even if that
     * first load failed.
     */
    public static void showBanner() {

        //1.首次加载且未拉取到广告则执行加载;2非首次加载则直接展示
        PlatformManager.DeBugLog("showBanner", "展示Banner");
        appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isLoadBannerSuccess && loadFirst) {//加载banner
                    loadFirst = false;
                    PlatformManager.loadBanner();
                } else {
                    showExistBanner();
                }
            }
        });
    }


    /**
     * The extra runOnUiThread is harmless when showBanner calls this from the UI thread; the show
     * just runs on the next pass.
     */
    public static void showExistBanner() {
        appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PlatformManager.showExistBanner();
            }
        });
    }

    /**
     * The callback name is stored for initInsertAd's listener. This call's own listener only
     * reports -3 when init fails. preloadInsertAd then runs after the show request and registers a
     * fresh listener for the next ad.
     */
    public static void showInsertAd(String FunName) {
        PlatformManager.DeBugLog("showInsertAd", "-------showIn--------");
        funNameShowInstVideo = FunName;
        //展示广告
        appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String sceneId = "1";
                PlatformManager.showInsertAd(sceneId, new SfInsertAdListener() {
                    @Override
                    public void onSucceed() {//初始化成功

                    }

                    @Override
                    public void onFailed(String msg) {//初始化失败
                        JavaBridge(FunName, "(-3)");
                    }

                    @Override
                    public void onAdLoaded() {//预加载成功

                    }

                    @Override
                    public void onAdLoadFailed() {//预加载失败

                    }

                    @Override
                    public void onAdDisplayed() {//展示成功
                    }

                    @Override
                    public void onAdHidden() {//关闭成功
                    }

                    @Override
                    public void onAdClicked() {
                    }

                    @Override
                    public void onAdDisplayFailed(String msg) {//展示失败
                    }

                });
                SdkManager.preloadInsertAd();
            }
        });
    }

    @Deprecated
    public static void hideBanner() {
        appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PlatformManager.hideBanner();
            }
        });
    }

    /**
     * Stores the callback name in PlatformManager's shared config so the three-argument overload
     * can pick it up.
     */
    @Deprecated
    public static void onPay(String productKey, String productNum, String price, String PayCallFunction) {
        PlatformManager.callBackConfig.PayCallFunction = PayCallFunction;
        onPay(productKey, productNum, price);
    }

    @Deprecated
    public static void onPay(String productKey, String productNum, String price) {

        // The string "null", not a null reference, goes in as the package name; checkPayData
        // passes the same literal.
        String packageName = "null";
        onPayByProfile(productKey, productNum, price, packageName, PlatformManager.callBackConfig.PayCallFunction);

    }

    @Deprecated
    public static void onPayByProfile(String productKey, String productNum, String price, String packageName, String PayCallFunction) {

        startPayByProfile(productKey, productNum, price, packageName, PayCallFunction, false);

    }

    /**
     * payCallbackV2 is set before the request starts, because handlePayFailure reads it to choose
     * the failure payload. productNum and price must be numeric text; otherwise parseInt or
     * parseDouble throws before any payment call.
     */
    private static void startPayByProfile(String productKey, String productNum, String price, String packageName, String PayCallFunction, boolean useV2Payload) {
        payCallbackV2 = useV2Payload;
        PlatformManager.callBackConfig.PayCallFunction = PayCallFunction;
        int payType = Integer.parseInt(productNum);//支付方式
        Double saleNum = Double.parseDouble(price);//价格
        GooglePayManager.CheckNoPayOrder(appActivity, payType, saleNum, productKey, packageName, new SfIsPayOrderListener() {


            @Override
            public void BePayAndReward(String product_name, String price, float saleNum, String product_key, String payMethod, String sykAccountId) {
                //支付奖励购买-支付方验证
                AdjustPurse(product_name, saleNum, product_key, payMethod);
            }

            @Override
            public void BePayNotReward(String product_name, String price, String saleNum, String product_key, String payMethod, String token) {
                //恢复购买-支付方验证token成功
                reRepay(product_name, price, saleNum, product_key, payMethod, token);
            }

            @Override
            public void PayFail(String msg) {
                PlatformManager.DeBugLog("onPay", "paystep----onfailed-------------------------------" + msg);
                handlePayFailure(msg);

            }

            @Override
            public void PayFail(int responseCode, String msg) {
                handlePayFailure(responseCode, msg);
            }

            @Override
            public void PaySucceed(String product_name, String price, float saleNum, String product_key, String payMethod, String sykAccountId) {
                //支付奖励购买-支付方验证
                PlatformManager.DeBugLog("onPay", "paystep----onSucceed-------------------------------" + product_name + "<==>" + price + "<==>" + saleNum + "<==>" + product_key + "<==>" + payMethod + "<==>" + sykAccountId);

                // Unity receives eight comma-separated fields after bracket stripping: true first,
                // then the quoted name, price, amount, key, method, package name and account id.
                // The payment manager is destroyed after reporting.
                JavaBridge(PlatformManager.callBackConfig.PayCallFunction, "(true,\"" + product_name + "\",\"" + price + "\",\"" + saleNum + "\",\"" + product_key + "\",\"" + payMethod + "\",\"" + appActivity.getPackageName() + "\",\"" + sykAccountId + "\")");
                GooglePayManager.Destroy();
            }
        });
    }



    /**
     * 恢复支付数据
     */
    public static void ResumePayData(String resumePayDataFunction, String payResumeFunction) {
        // Stores the resume callback before delegating; the other overload reads it from the
        // shared config.
        PlatformManager.callBackConfig.PayResumeFunction = payResumeFunction;
        ResumePayData(resumePayDataFunction);
    }

    public static void ResumePayData(String resumePayDataFunction) {
        PlatformManager.DeBugLog("ResumePayData", "ResumePayData: ");
        GooglePayManager.ResumePayData(appActivity, resumePayDataFunction, new PayResumeListener() {
            @Override
            public void onSucceed(String msg) {
                // msg is placed between the brackets unchanged, so Unity receives exactly msg; a
                // failure sends the text false.
                JavaBridge(PlatformManager.callBackConfig.PayResumeFunction, "(" + msg + ")");
            }

            @Override
            public void onFailed(String msg) {

                JavaBridge(PlatformManager.callBackConfig.PayResumeFunction, "(false)");
            }
        });
    }

    /**
     * Stores the callback name in the shared config; the listener in the other overload reads it
     * when the price arrives.
     */
    public static void getPrice(String productId, String payPricesFunction) {
        PlatformManager.callBackConfig.GetPriceFunction = payPricesFunction;
        getPrice(productId);
    }

    public static void getPrice(String productId) {
        PlatformManager.DeBugLog("getPrice", "getPrice: ");
        GooglePayManager.getPrice(appActivity, productId, new GetPriceListener() {
            @Override
            public void onSucceed(String productId, String price, String currencyCode) {
                PlatformManager.DeBugLog("getPrice", "onSucceed: " + price + "=======>" + PlatformManager.callBackConfig.GetPriceFunction + "(\"" + productId + "\",\"" + price + "\",\"" + currencyCode + "\")");

                // For example, productId "gem1", price "$0.99" and code "USD" arrive in Unity as
                // "gem1","$0.99","USD" with the quotes.
                JavaBridge(PlatformManager.callBackConfig.GetPriceFunction, "(\"" + productId + "\",\"" + price + "\",\"" + currencyCode + "\")");
            }

            @Override
            public void onFailed(String msg) {

                PlatformManager.DeBugLog("getPrice", "error: ");

                // Concatenating null produces the text null, so Unity receives "a",null,null.
                JavaBridge(PlatformManager.callBackConfig.GetPriceFunction, "(\"a\"," + null + "," + null + ")");
            }
        });
    }

    public static void score() {
        PlatformManager.score(appActivity);
    }

    /**
     * 打开 Google Play 上应用程序的详情页面
     */
    public static void openGooglePlayPage() {
        if (appActivity == null) {
            PlatformManager.DeBugLog("openGooglePlayPage", "appActivity is null");
            return;
        }

        appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String packageName = appActivity.getPackageName();

                // 优先尝试通过市场 scheme 打开应用
                try {
                    // The intent is limited to the Play Store package. If that app is missing,
                    // startActivity throws (for example ActivityNotFoundException), and the
                    // browser URL below is tried. The return stops a second page from opening once
                    // this launch succeeds.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                    intent.setPackage("com.android.vending");
                    appActivity.startActivity(intent);
                    return;
                } catch (Exception ignored) {
                }

                // 市场不可用时退回使用浏览器打开 Google Play page
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                    appActivity.startActivity(intent);
                } catch (Exception e) {
                    PlatformManager.DeBugLog("openGooglePlayPage", "Unable to open Google Play page: " + e.getMessage());
                }
            }
        });
    }

    /**
     * 震动
     *
     * @param type 0 短震动 1 长震动 2取消震动
     */
    public static void shark(int type) {
        // This requires API 26 or later for VibrationEffect. Any type other than 0, 1 or 2 is only
        // logged.
        if (appActivity == null) {
            PlatformManager.DeBugLog("shark", "appActivity is null");
            return;
        }

        Vibrator vibrator = (Vibrator) appActivity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            PlatformManager.DeBugLog("shark", "vibrator is unavailable");
            return;
        }

        if (type == 2) {
            vibrator.cancel();
        } else if (type == 0) {
            vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
        } else if (type == 1) {
            // Pattern {0, 1000} means no delay, then 1000 ms on. A repeat index of 0 loops it from
            // the start until a type 2 call cancels it.
            long[] pattern = {0, 1000};
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
        } else {
            PlatformManager.DeBugLog("shark", "invalid type: " + type);
        }
    }

    /**
     * Stores PayCheckFunction so later listener-driven calls of the four-argument overload report
     * to it.
     */
    public static void AdjustPurse(String orderId, float sale_amount, String currency, String sku, String PayCheckFunction) {
        PlatformManager.callBackConfig.PayCheckFunction = PayCheckFunction;
        AdjustPurse(orderId, sale_amount, currency, sku);
    }

    /**
     * The listener callers pass the product name, sale amount, product key and pay method into
     * orderId, sale_amount, currency and sku, in that order.
     */
    public static void AdjustPurse(String orderId, float sale_amount, String currency, String sku) {
        PlatformManager.DeBugLog("AdjustPurse", "sfSevrer==========check==2" + orderId + sale_amount + currency + sku);
        PlatformManager.DeBugLog("AdjustPurse", "sfSevrer==========check==3" + orderId + sale_amount + currency + sku);
        // The RepayStep cache entry is written as "1" before Unity is notified.
        DataCache.getInstance().setString(PlatformManager.saveKey.RepayStep, "1");
        // The float is concatenated as text, so 0.99f is sent as "0.99"; the app package name is
        // added as a fifth field.
        JavaBridge(PlatformManager.callBackConfig.PayCheckFunction, "(\"" + orderId + "\",\"" + sale_amount + "\",\"" + currency + "\",\"" + sku + "\",\"" + appActivity.getPackageName() + "\")");
    }

    /**
     * Uses the defaults of quantity 0 and not a subscription.
     */
    public static void AdjustPurse2(String orderId, float sale_amount, String currency, String developerPayload) {
        AdjustPurse2(orderId, sale_amount, currency, developerPayload, 0, false);
    }

    @Deprecated
    public static void purchaseProduct(String productKey, String productNum, String price, String packageName, String productType, String payCallFunction) {
        startPurchaseProduct(productKey, productNum, price, packageName, productType, payCallFunction, false);
    }

    /**
     * The V2 flag makes every failure report the structured form (-2, response code, encoded
     * message), and lets productKey stand in for a blank productType.
     */
    public static void purchaseProductV2(String productKey, String productNum, String price, String packageName, String productType, String payCallFunction) {
        startPurchaseProduct(productKey, productNum, price, packageName, productType, payCallFunction, true);
    }

    /**
     * Shares payCallbackV2 and PayCallFunction with every other purchase path, so the most recent
     * purchase start decides how any pending failure is reported.
     */
    private static void startPurchaseProduct(String productKey, String productNum, String price, String packageName, String productType, String payCallFunction, boolean useV2Payload) {
        payCallbackV2 = useV2Payload;
        PlatformManager.callBackConfig.PayCallFunction = payCallFunction;
        String changeGoodsId;
        // For example, a productType of "  " in V1 sends an empty-string result to Unity and
        // returns before CheckNoPayOrder. Both fields above have already been updated by then.
        if (productType != null && !productType.trim().isEmpty()) {
            changeGoodsId = productType;
        } else if (useV2Payload) {
            changeGoodsId = productKey;
        } else {
            JavaBridge(payCallFunction, "()");
            return;
        }
        int payType = Integer.parseInt(productNum);//支付方式
        Double saleNum = Double.parseDouble(price);//价格
        GooglePayManager.CheckNoPayOrder(appActivity, payType, saleNum, productKey, packageName, changeGoodsId, new SfIsPayOrderListener() {
            @Override
            public void BePayAndReward(String product_name, String price, float saleNum, String product_key, String payMethod, String sykAccountId) {
                //支付奖励购买-支付方验证
                AdjustPurse(product_name, saleNum, product_key, payMethod);
            }

            @Override
            public void BePayNotReward(String product_name, String price, String saleNum, String product_key, String payMethod, String token) {
                //恢复购买-支付方验证token成功
                reRepay(product_name, price, saleNum, product_key, payMethod, token);
            }

            @Override
            public void BePayAndRewardWithGoods(String orderNo, String product_name, float saleNum, String product_key, String payMethod, String sykAccountId, String goods_id) {
                //支付奖励购买-支付方验证
                AdjustPurse(orderNo, saleNum, product_key, payMethod);
            }

            @Override
            public void BePayNotRewardWithGoods(String orderNo, String product_name, String price, String saleNum, String product_key, String payMethod, String goods_id) {
                //恢复购买-支付方验证token成功
                reRepayWithGoods(orderNo, product_name, price, saleNum, product_key, payMethod, goods_id);
            }

            @Override
            public void PayFail(String msg) {
                handlePayFailure(msg);
            }

            @Override
            public void PayFail(int responseCode, String msg) {
                handlePayFailure(responseCode, msg);
            }

            // Success is reported only through the WithGoods variant below, which adds goods_id as
            // a ninth field.
            @Override
            public void PaySucceed(String orderNo, String product_name, float saleNum, String product_key, String payMethod,  String sykAccountId) {
            }

            @Override
            public void PaySucceedWithGoods(String orderNo, String product_name, float saleNum, String product_key, String payMethod,  String sykAccountId, String goods_id) {
                //支付奖励购买-支付方验证
                JavaBridge(PlatformManager.callBackConfig.PayCallFunction, "(true,\"" + orderNo + "\",\"" + product_name + "\",\"" + saleNum + "\",\"" + product_key + "\",\"" + payMethod + "\",\"" + appActivity.getPackageName() + "\",\"" + sykAccountId + "\",\"" + goods_id + "\")");
                GooglePayManager.Destroy();
            }
        });
    }

    /**
     * 支付调拨
     */
    public static void AdjustPurse2(String orderId, float sale_amount, String currency, String developerPayload, int quantity, boolean isSub) {


        PlatformManager.DeBugLog("AdjustPurse2", "sfSevrer==========check==5");
        GooglePayManager.sendPurchaseEvent2(appActivity, orderId, sale_amount, currency, developerPayload, quantity, isSub);

    }

    public static void errorReport(String iosCallFunction, String params) {
        PlatformManager.DeBugLog("errorReport", "====AndroidManager OnError========" + iosCallFunction + params);
        Map<String, String> report = new HashMap<String, String>();
        report.put(iosCallFunction, params);
    }

    public static void AdjustEvent(String key) {
        PlatformManager.AdjustEvent(key);
    }

    public static void AdjustEvent(String key, float sale_amount, String currency) {
        PlatformManager.AdjustEvent(key, sale_amount, currency);
    }

    public static void AdjustRevenueEvent(String key, float sale_amount, String currency) {
        PlatformManager.AdjustRevenueEvent(key, sale_amount, currency);
    }

    /**
     * rePayFunction is the target for reRepay, and PayCheckFunction is the target for AdjustPurse,
     * which BePayAndReward callbacks reach.
     */
    public static void checkPayData(String rePayKeyFunction, String payCheckFunction) {
        PlatformManager.callBackConfig.rePayFunction = rePayKeyFunction;
        PlatformManager.callBackConfig.PayCheckFunction = payCheckFunction;
        System.out.println("sfSevrer==================resumepay" + rePayKeyFunction);
        checkPayData();
    }

    /**
     * The extra name is preferred by reRepayWithGoods; an empty value makes it fall back to
     * rePayFunction.
     */
    public static void checkPayData(String rePayKeyFunction, String payCheckFunction, String repayKeyFunction) {
        goodsRePayFunction = repayKeyFunction;
        checkPayData(rePayKeyFunction, payCheckFunction);
    }

    /**
     * Read by handlePayFailure; written by startPayByProfile and startPurchaseProduct.
     */
    private static boolean payCallbackV2 = false;
    private static String goodsRePayFunction = "";

    /**
     * Checks for unfinished orders with a null activity and fixed arguments. Only pending-order
     * outcomes reach Unity; this listener ignores failure and plain success.
     */
    public static void checkPayData() {

        GooglePayManager.CheckNoPayOrder(null, 1, 0.11, "checkPay", "null", new SfIsPayOrderListener() {
            @Override
            public void BePayAndReward(String product_name, String price, float saleNum, String product_key, String payMethod, String sykAccountId) {
                //支付奖励购买-支付方验证
                AdjustPurse(product_name, saleNum, product_key, payMethod);
            }

            @Override
            public void BePayNotReward(String product_name, String price, String saleNum, String product_key, String payMethod, String token) {
                //恢复购买-支付方验证token成功
                reRepay(product_name, price, saleNum, product_key, payMethod, token);
            }

            @Override
            public void BePayAndRewardWithGoods(String orderNo, String product_name, float saleNum, String product_key, String payMethod,  String sykAccountId, String goods_id) {
                //支付奖励购买-支付方验证
                AdjustPurse(orderNo, saleNum, product_key, payMethod);
            }

            @Override
            public void BePayNotRewardWithGoods(String orderNo, String product_name, String price, String saleNum, String product_key, String payMethod, String goods_id) {
                //恢复购买-支付方验证token成功
                reRepayWithGoods(orderNo, product_name, price, saleNum, product_key, payMethod, goods_id);
            }

            @Override
            public void PayFail(String msg) {

            }

            @Override
            public void PaySucceed(String orderNo, String product_name, float saleNum, String product_key, String payMethod,  String sykAccountId) {
            }
        });
    }

    /**
     * Sends seven quoted fields: name, price, amount, key, method, package name and token. The log
     * line above leaves out price.
     */
    private static void reRepay(String product_name, String price, String saleNum, String product_key, String payMethod, String token) {
        PlatformManager.DeBugLog("reRepay", "--------恢复上次购买----------" + PlatformManager.callBackConfig.rePayFunction + "(\"" + product_name + "\",\"" + saleNum + "\",\"" + product_key + "\",\"" + payMethod + "\",\"" + appActivity.getPackageName() + "\",\"" + token + "\")");
        JavaBridge(PlatformManager.callBackConfig.rePayFunction, "(\"" + product_name + "\",\"" + price + "\",\"" + saleNum + "\",\"" + product_key + "\",\"" + payMethod + "\",\"" + appActivity.getPackageName() + "\",\"" + token + "\")");
    }

    /**
     * The field order differs from reRepay: here the package name comes before payMethod, and the
     * orderNo and goods_id fields are added.
     */
    private static void reRepayWithGoods(String orderNo, String product_name, String price, String saleNum, String product_key, String payMethod, String goods_id) {
        String rePayCallFunction = goodsRePayFunction != null && !goodsRePayFunction.isEmpty() ? goodsRePayFunction : PlatformManager.callBackConfig.rePayFunction;
        JavaBridge(rePayCallFunction, "(\"" + orderNo + "\",\"" + product_name + "\",\"" + price + "\",\"" + saleNum + "\",\"" + product_key + "\",\"" + appActivity.getPackageName() + "\",\"" + payMethod + "\",\"" + goods_id + "\")");
    }

    /**
     * An instance method, unlike the static MaxEvent, so it needs an SdkManager object. It wraps
     * the single name/value pair in a map under eventId.
     */
    public void MaxEvent(String eventId, String eventName, String eventValue) {
        //埋点
        Map<String, String> content = new HashMap<String, String>();
        content.put(eventName, eventValue);
        PlatformManager.MaxEvent(appActivity, eventId, content);
    }

    /**
     * Called by both the init success callback and SetABtype, so whichever of the two finishes
     * second starts preloading. Every later SetABtype call preloads video, interstitial and banner
     * again.
     */
    private static void tryInitAd() {
        if (isSdkInitDone && isABTypeSet) {
            preLoadVideoAd();
            preloadInsertAd();
            preloadBanner();//预加载banner
        }
    }

    public static String GetSystem() {
        // For example, a device on release 13 returns "Android 13".
        String systemValue="Android "+Build.VERSION.RELEASE;//获取设备版本 例：Android 数值
        PlatformManager.DeBugLog("initSfSdk", "GetSystem" + systemValue);
        return systemValue;
    }

    public static String GetBrand() {
        String brand = Build.BRAND;
        PlatformManager.DeBugLog("initSfSdk", "GetBrand" + brand);
        return brand;
    }

    public static String GetUuid() {
        String uuid = PlatformManager.getUuid(appActivity);
        PlatformManager.DeBugLog("initSfSdk", "GetUuid" + uuid);
        return uuid;
    }

    public static String GetLoginUserId() {
        String userId = PlatformManager.getLoginUserId(appActivity);
        PlatformManager.DeBugLog("SFLoginSDK", "GetLoginUserId=" + userId);
        return userId;
    }

    /**
     * The credential JSON goes through JavaBridgeCredential. That path does not strip characters
     * and checks that the name has two parts.
     */
    public static void GetLoginCredential(String funName) {
        PlatformManager.getLoginCredential(appActivity, new PlatformManager.LoginCredentialResultCallback() {
            @Override
            public void onResult(String credentialJson) {
                JavaBridgeCredential(funName, credentialJson);
            }
        });
    }

    public static void Login(String funName) {
        PlatformManager.login(appActivity, new PlatformManager.LoginResultCallback() {
            @Override
            public void onResult(String responseJson) {
                // Backslashes are escaped first so the escapes added after them are not doubled.
                // For example, a"b becomes a\"b. A null response becomes an empty quoted string.
                String value = responseJson == null ? "" : responseJson
                        .replace("\\", "\\\\")
                        .replace("\"", "\\\"")
                        .replace("\n", "\\n")
                        .replace("\r", "\\r");
                JavaBridge(funName, "(\"" + value + "\")");
            }
        });
    }

    public static void Logout(String funName) {
        PlatformManager.logout(appActivity, new PlatformManager.LogoutResultCallback() {
            @Override
            public void onResult(boolean success) {
                // Unity receives the text true or false.
                JavaBridge(funName, "(" + success + ")");
            }
        });
    }

    public static void SwitchAccount(String funName) {
        PlatformManager.switchAccount(appActivity, new PlatformManager.LoginResultCallback() {
            @Override
            public void onResult(String responseJson) {
                // Uses the same escaping and quoting as Login.
                String value = responseJson == null ? "" : responseJson
                        .replace("\\", "\\\\")
                        .replace("\"", "\\\"")
                        .replace("\n", "\\n")
                        .replace("\r", "\\r");
                JavaBridge(funName, "(\"" + value + "\")");
            }
        });
    }

    //获取Android应用版本号
    public static String GetPackageVersion() {

        // Uses context rather than appActivity, and returns "1.0.0" when the package lookup fails.
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            PlatformManager.DeBugLog("initSfSdk", "GetPackageVersion" + info.versionName);
            return info.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            PlatformManager.DeBugLog("initSfSdk","GetAppVersion error"+e.getMessage());
            return "1.0.0";
        }
    }

    public static String GetPackageName() {
        String packageName = appActivity.getPackageName();
        PlatformManager.DeBugLog("initSfSdk", "GetPackageName" + packageName);
        return packageName;
    }

    public static String GetSignatureSHA256() {
        // Prefers context and falls back to appActivity. With both null it returns an empty
        // string.
        Context signatureContext = context != null ? context : appActivity;
        if (signatureContext == null) {
            PlatformManager.DeBugLog("initSfSdk", "GetSignatureSHA256 error: context is null");
            return "";
        }

        try {
            // GET_SIGNING_CERTIFICATES and signingInfo need API 28 or later. Any exception,
            // including on older devices, ends in the catch and returns an empty string.
            PackageInfo packageInfo = signatureContext.getPackageManager().getPackageInfo(
                    signatureContext.getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES
            );

            Signature signature = null;
            SigningInfo signingInfo = packageInfo.signingInfo;
            Signature[] signatures = signingInfo == null ? null : signingInfo.getApkContentsSigners();
            if (signatures != null && signatures.length > 0) {
                signature = signatures[0];
            }

            if (signature == null) {
                PlatformManager.DeBugLog("initSfSdk", "GetSignatureSHA256 error: signature is empty");
                return "";
            }

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(signature.toByteArray());
            // A SHA-256 hash is 32 bytes. Two hex digits per byte plus 31 colons gives 95
            // characters.
            StringBuilder hex = new StringBuilder(hash.length * 3 - 1);
            for (int index = 0; index < hash.length; index++) {
                if (index > 0) {
                    hex.append(':');
                }
                // & 0xFF turns the signed byte into 0..255. For example, byte -1 becomes 255 and
                // is written as "FF".
                hex.append(String.format(Locale.US, "%02X", hash[index] & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            PlatformManager.DeBugLog("initSfSdk", "GetSignatureSHA256 error: " + e.getMessage());
            return "";
        }
    }


    /**
     * The dialog cannot be cancelled, so one of the two buttons must close it. Confirm sends an
     * empty string to Unity. Exit sends "false" including the quote characters, since only the
     * brackets are stripped.
     */
    public static void openModel(String title, String content, String funName) {

        appActivity.runOnUiThread(() -> {
            // Build a Material themed dialog.
            ContextThemeWrapper wrapper = new ContextThemeWrapper(appActivity, com.google.android.material.R.style.Theme_MaterialComponents_Light_Dialog);

            // Resolve localized strings at runtime from app resources.
            String confirmString = GetXmlString("Confirm");
            // Button labels come from string resources named Confirm and Exit; a missing resource
            // gives an empty label.
            String exitString = GetXmlString("Exit");

            new MaterialAlertDialogBuilder(wrapper).setTitle(title).setMessage(content).setCancelable(false).setPositiveButton(confirmString, (dialog, which) -> {
                dialog.dismiss();
                JavaBridge(funName, "()");
            }).setNegativeButton(exitString, (dialog, which) -> {
                dialog.dismiss();
                JavaBridge(funName, "(\"false\")");
            }).show();
        });
    }

    /**
     * The single-button form of openModel: Confirm is the only way out, and it reports an empty
     * string.
     */
    public static void openModelSingle(String title, String content, String funName) {

        appActivity.runOnUiThread(() -> {
            // Build a Material themed dialog.
            ContextThemeWrapper wrapper = new ContextThemeWrapper(appActivity, com.google.android.material.R.style.Theme_MaterialComponents_Light_Dialog);

            // Resolve localized strings at runtime from app resources.
            String confirmString = GetXmlString("Confirm");
            new MaterialAlertDialogBuilder(wrapper).setTitle(title).setMessage(content).setCancelable(false).setPositiveButton(confirmString, (dialog, which) -> {
                dialog.dismiss();
                JavaBridge(funName, "()");
            }).show();
        });
    }

    /**
     * Forwards the values first, then sets the flag, so tryInitAd only preloads after
     * PlatformManager has them.
     */
    public static void SetABtype(String abtype, String mainLanguage, String ipAddressTitle, String country) {
        PlatformManager.SetABtype(abtype, mainLanguage, ipAddressTitle, country);
        isABTypeSet = true;
        tryInitAd();
    }

    public static void GetAdjustId() {
        PlatformManager.GetAdjustId(appActivity);
    }

    /**
     * Returns the cached value under "Adid" plus the package name. When it is empty, it requests
     * the id through GetAdjustId and returns null, so callers must handle null.
     */
    public static String GetAdid() {
        String adid = DataCache.getInstance().getString("Adid" + appActivity.getPackageName(), "");
        if (!TextUtils.isEmpty(adid)) {
            return adid;
        }
        GetAdjustId();
        return null;
    }

    public static void initAB() {
    }

    public static void initDanJiSDK(Application application) {
    }

    //复制到剪切板
    public static void copyToClipboard(String content) {
        // The clip label is "copy_text". The toast uses the Copied string resource and is skipped
        // when that resource is missing, since Toast ignores empty text.
        ClipboardManager clipboardManager = (ClipboardManager) appActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        // 通过 ClipboardManager 设置剪切板内内容，其中方法需要的 ClipData 对象可由剪切板内的内容生成
        clipboardManager.setPrimaryClip(ClipData.newPlainText("copy_text", content));
        Toast(GetXmlString("Copied"));
    }

    /**
     * The order of checks matters. "openView" always reports false, even in V2 mode, and skips
     * Destroy. Next, V2 mode reports code -10000. Only the legacy path reaches the toast and the
     * empty-string result.
     */
    private static void handlePayFailure(String msg) {
        if ("openView".equals(msg)) {
            JavaBridge(PlatformManager.callBackConfig.PayCallFunction, "(false)");
            return;
        }

        if (payCallbackV2) {
            dispatchPayFailureV2(-10000, msg);
            return;
        }

        if (!"BeQuit".equals(msg)) {
            Toast(GetXmlString("Payment"));
        }
        JavaBridge(PlatformManager.callBackConfig.PayCallFunction, "()");
        GooglePayManager.Destroy();
    }

    /**
     * In legacy mode every response code except 1 shows the Payment toast. Both modes end by
     * destroying the payment manager.
     */
    private static void handlePayFailure(int responseCode, String msg) {
        if (payCallbackV2) {
            dispatchPayFailureV2(responseCode, msg);
            return;
        }

        // 1: 用户取消
        if (responseCode != 1) {
            Toast(GetXmlString("Payment"));
        }

        JavaBridge(PlatformManager.callBackConfig.PayCallFunction, "()");
        GooglePayManager.Destroy();
    }

    /**
     * URL-encoding keeps quotes and commas in the message from breaking the payload. For example,
     * code 6 with message bad "x" reaches Unity as -2,6,"bad+%22x%22". If encoding throws, the raw
     * message is kept, and null becomes an empty string.
     */
    private static void dispatchPayFailureV2(int billingResponseCode, String msg) {
        String safeMsg = msg == null ? "" : msg;
        try {
            safeMsg = URLEncoder.encode(safeMsg, "UTF-8");
        } catch (Exception ignored) {
        }
        JavaBridge(PlatformManager.callBackConfig.PayCallFunction, "(-2," + billingResponseCode + ",\"" + safeMsg + "\")");
        GooglePayManager.Destroy();
    }

    /**
     * Posts to the UI thread, so it can be called from billing or timer threads; null or empty
     * text shows nothing.
     */
    private static void Toast(String msg) {
        if (msg != null && !msg.isEmpty()) {
            appActivity.runOnUiThread(() -> Toast.makeText(appActivity, msg, Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Resolves a string resource by name at runtime. An identifier of 0 means no such resource,
     * and an empty string is returned.
     */
    private static String GetXmlString(String key) {
        int identifier = appActivity.getResources().getIdentifier(key, "string", appActivity.getPackageName());

        if (identifier == 0) {
            return "";
        }

        return appActivity.getString(identifier);
    }

    /**
     * A null or empty name is dropped silently. Name must hold at least one dot: the first segment
     * is the Unity object, the second is its method, and any further segments are ignored. message
     * must carry one wrapper character at each end. For example, "Bridge.OnPay" with "(true)"
     * calls UnitySendMessage("Bridge", "OnPay", "true").
     */
    private static void JavaBridge(String Name, String message) {
        if (Name == null || Name.isEmpty()) {
            return;
        }

        Log.d("TAG", "JavaBridge: " + Name + message);

        String[] parts = Name.split(Pattern.quote("."));


        String str = message.substring(1, message.length() - 1);

        Log.d("TAG1===>", parts[0]);
        Log.d("TAG2===>", parts[1]);
        Log.d("TAG3===>", str);


        UnityPlayer.UnitySendMessage(parts[0], parts[1], str);

    }

    /**
     * Unlike JavaBridge, this drops names with fewer than two parts and passes message unchanged,
     * with null sent as an empty string.
     */
    private static void JavaBridgeCredential(String Name, String message) {
        if (Name == null) {
            return;
        }

        String[] parts = Name.split(Pattern.quote("."));
        if (parts.length < 2) {
            PlatformManager.DeBugLog("SFLoginSDK", "Invalid credential callback name");
            return;
        }
        UnityPlayer.UnitySendMessage(parts[0], parts[1], message == null ? "" : message);
    }

}
