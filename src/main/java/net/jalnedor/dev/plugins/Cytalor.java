/*
 * Connects the Cocos2d-x game's native side to a payment and login SDK and to Google Analytics and
 * AppsFlyer tracking. init() has to run first: it starts the SDK with a server address taken from
 * native code, registers a notice receiver whose state codes drive smLoginState and the login
 * callbacks, creates BillingUtils and registers a billing receiver. Purchases leave through
 * purchase() and return through the billing listener, which records analytics and then calls the
 * native price and pay hooks. loginFailed, loginSuccess and setPurchaseDialog are posted to the GL
 * thread, and SDK screens are opened on the UI thread.
 */
package net.jalnedor.dev.plugins;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.appsflyer.AppsFlyerLib;
import com.bsss.gemshooterapken.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Log;
import com.google.analytics.tracking.android.MapBuilder;
import com.cytalor.android.trivialdrivesample.util.IabResult;
import com.cytalor.android.trivialdrivesample.util.Purchase;
import com.cytalor.billing.BillingUtils;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.bean.BillingResult;
import com.cytalor.platform.billing.BillingStatus;
import com.cytalor.platform.billing.ExitHandler;
import com.cytalor.platform.comm.BillingReceiver;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.NoticeReceiver;
import com.cytalor.platform.listener.BillingResultListener;
import com.cytalor.platform.listener.NoticeListener;

import net.jalnedor.dev.Util;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Cytalor {

    /**
     * NONE until init() runs, UNLOGIN after init() or a logout, LOGIN after notice 0 or 2 or a
     * login() with a held session; onResume only auto-logins from UNLOGIN.
     */
    static enum LOGIN_STATE {
        NONE, UNLOGIN, LOGIN
    };

    /**
     * Shared by the notice listener, login(), onResume() and changeUser(); the value is set on
     * whichever thread runs those calls.
     */
    static LOGIN_STATE smLoginState = LOGIN_STATE.NONE;

    /**
     * Stays null before init() and when its constructor throws; purchase() and onDestory() check
     * for that.
     */
    public static BillingUtils billingUtils;
    private static BillingReceiver billingReceiver;
    private static NoticeReceiver noticeReceiver;

    /**
     * Casts the global Cocos2d-x context, so every call here needs the running activity to be a
     * Cocos2dxActivity.
     */
    static Cocos2dxActivity activity() {
        return ((Cocos2dxActivity) Cocos2dxActivity.getContext());
    }

    public static void init() {

        // First Step
        CytalorGameSDK.getInstance().initialize(activity(), "com.bsss.gemshooterapken", 1);// 游戏启动时调用该方法

        smLoginState = LOGIN_STATE.UNLOGIN;

        // The address comes from native code, so the native library must already be loaded when
        // init() runs.
        CytalorGameSDK.getInstance().setGameServer(activity(), getPaymentAddress());

        // Second Step
        NoticeListener noticeListener = new NoticeListener() {

            @Override
            public void noticeResult(int state) {
                // Codes other than 0, 1, 2 and 4 are ignored and leave the state unchanged.
                switch (state) {
                // 登录失败
                case 1:
                    smLoginState = LOGIN_STATE.UNLOGIN;
                    activity().runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            loginFailed();
                        }
                    });
                    break;
                // 登录成功
                case 0:
                    smLoginState = LOGIN_STATE.LOGIN;

                    Log.e("login succ");

                    callLoginSuccess();
                    break;

                // Handled like code 0 but without the log line.
                case 2:
                    smLoginState = LOGIN_STATE.LOGIN;
                    callLoginSuccess();
                    break;

                // Starts a new login only if no session was marked active. The state is then left
                // as UNLOGIN whichever branch ran, even if login() set LOGIN synchronously.
                case 4: {
                    if (smLoginState != LOGIN_STATE.LOGIN) {
                        login();
                    }
                    smLoginState = LOGIN_STATE.UNLOGIN;
                }
                    break;
                }

            }

        };

        noticeReceiver = new NoticeReceiver(activity(), noticeListener);

        try {
            // A failure here is only logged, so the game keeps running with billing turned off.
            billingUtils = new BillingUtils(activity());
        } catch (Exception e) {
            Log.e("init BillingUtils failed");
        }

        BillingResultListener billingResultListener = new BillingResultListener() {

            @Override
            public void billingResult(Purchase info, IabResult result) {

                Log.e(result.getMessage());
                if (result.isSuccess()) {
                    String price = info.getmPrice();
                    String currency = info.getmPrice_currency_code();

                    // The price string is parsed as a double for the item hit. For example, "0.99"
                    // becomes 0.99 with quantity 1. A string that won't parse throws here, before
                    // the AppsFlyer event and onPay.
                    EasyTracker easyTracker = EasyTracker.getInstance(activity());
                    easyTracker.send(MapBuilder.createItem(info.getOrderId(), info.getmDesc(),
                            info.getSku(), info.getItemType(), Double.valueOf(info.getmPrice()), 1l,
                            info.getmPrice_currency_code()).build());

                    AppsFlyerLib.setCurrencyCode(currency);
                    AppsFlyerLib.sendTrackingWithEvent(activity(), "purchase", price);

                    // In both billing paths the paid price is passed to native code first and
                    // onPay follows. These two calls run directly on the listener's thread and are
                    // not posted to the GL thread.
                    setCurrentPaidPrice(price);
                    onPay();

                    activity().runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            setPurchaseDialog("Purchase Succeed!");
                        }
                    });
                } else {
                    Log.e(result.getMessage());
                    activity().runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            setPurchaseDialog("Purchase Failed!");
                        }
                    });

                }
            }

            @Override
            public void thirdPartyBillingResult(BillingStatus status,final  BillingResult ret) {

                // Only SUCCESS has an effect. This path sends no Google Analytics item and shows
                // no dialog.
                switch (status) {
                case SUCCESS:
                    AppsFlyerLib.setCurrencyCode(ret.currency);
                    AppsFlyerLib.sendTrackingWithEvent(activity(), "purchase",
                            ret.price);

                    setCurrentPaidPrice(ret.price);
                    onPay();

                    break;
                default:
                    break;

                }
            }

        };

        billingReceiver = new BillingReceiver(activity(), billingResultListener);
    }

    public static void login() {

        // With a session already held, the SDK login screen is skipped and the success callback
        // fires straight away.
        if (LoginUtil.getInstance().isLogin()) {
            smLoginState = LOGIN_STATE.LOGIN;
            callLoginSuccess();
        } else {
            activity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("login start");
                    CytalorGameSDK.getInstance().login(activity());
                }
            });
        }
    }

    public static void pay(String callback_url) {

    }

    public static void purchase(final String productId) {
        Log.e("purchase productId1" + productId);

        // This flag is set even when billingUtils is null. In that case no payment starts, and the
        // caller gets no callback or dialog.
        CytalorGameSDK.getInstance().setPaymentFinishCloseView(true);

        if (billingUtils != null) {
            CytalorGameSDK.getInstance().pay(activity(), billingUtils, productId);
        }

        Log.e("purchase productId3");
    }

    public static void onPause() {

        activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CytalorGameSDK.getInstance().invisibleNavigationbar(activity());
            }
        });

    }

    public static void onDestory() {

        activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CytalorGameSDK.getInstance().onDestoryNavigationbar(activity());
            }
        });

        // These receivers are created in init(), so onDestory() is only valid after init() has
        // run.
        billingReceiver.onDestory();
        noticeReceiver.onDestory();

        if (billingUtils != null) {
            billingUtils.onDestory();
        }

        // 退出SDK
        ExitHandler.getInstance().onDestory(activity());

    }

    public static void onResume() {

        activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CytalorGameSDK.getInstance().showNavigationbar(activity());
            }
        });

        // 未登录且不在启动阶段时，直接进行登录
        if (smLoginState == LOGIN_STATE.UNLOGIN && !isStartStage()) {
            login();
        }

    }

    public static void bind(String rolename) {
    }

    public static void changeUser() {
        // The state is reset before the UI-thread task runs. A notice that arrives in between sees
        // UNLOGIN.
        smLoginState = LOGIN_STATE.UNLOGIN;

        activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // login() runs after logout on the same task, so its isLogin() check sees the
                // session after logout.
                LoginUtil.getInstance().logout(activity());
                login();
            }
        });
    }

    public static void eventTrack(String category, String action, String label) {

        EasyTracker easyTracker = EasyTracker.getInstance(activity());
        // The event value is null. The label goes only to Google Analytics, while AppsFlyer gets
        // category as the event name and action as its value.
        easyTracker.send(MapBuilder.createEvent(category, action, label, null).build());

        AppsFlyerLib.sendTrackingWithEvent(activity(), category, action);

    }
    
    public static void shareWebToWX( final String title, final String desc, final String url, final int scene) {
        activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	// The app icon is decoded again on each call and passed with the title,
            	// description, url and scene to SdkManager.
            	Bitmap bitmap = BitmapFactory.decodeResource(activity().getResources(), R.drawable.icon);
                SdkManager.getInstance().shareWebToWX(title, desc, url, scene, bitmap);
            }
        });
    }
    
    public static boolean isWXAppInstalled() {
    	// This runs on the caller's thread, unlike shareWebToWX, which posts to the UI thread.
    	return SdkManager.getInstance().isInstallWx( activity() );
    }
    
    public static boolean isWXAppSupportApi() {
    	return SdkManager.getInstance().isSupportWxApi( activity() );
    }

    static void callLoginSuccess() {
        activity().runOnGLThread(new Runnable() {
            @Override
            public void run() {

                // The uid is read twice: once as the first argument and once for the hash input.
                int loginType = LoginUtil.getInstance().getLoginType();

                // The hash input is the uid prefixed with "jalnedor", e.g. uid "123" hashes
                // "jalnedor123".
                Cytalor
                        .loginSuccess(LoginUtil.getInstance().getUid(activity()), loginType,
                                Util.IdHash("jalnedor" + LoginUtil.getInstance().getUid(activity())));

            }
        });
    }

    /**
     * Called in init() to get the game server address for the SDK.
     */
    private static native String getPaymentAddress();

    private static native void setServerAddress(String address);

    private static native boolean isStartStage();

    private static native void checkVersionCallback(int result);

    private static native void onBind(int result);

    /**
     * Receives the uid, the SDK login type and the hash built in callLoginSuccess().
     */
    private static native void loginSuccess(String uid, int state, String idHash);

    private static native void cancelSwitchAccount();

    static native void loginFailed();

    static native void setPurchaseDialog(String message);

    static native void onPay();

    static native void setCurrentPaidPrice(String price);

}
