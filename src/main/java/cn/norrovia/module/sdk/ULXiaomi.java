/*
 * Connects the module framework to the Xiaomi game center SDK for login, purchases and recovery of
 * unfinished orders. Event listeners registered in onInitModule lead to startLogin or startPay,
 * and pay() runs on the main thread, deferring to login while no user id is known. Before miUniPay
 * it stores the pay data in a prefs map keyed by the CP order id, and it removes that entry on
 * success or cancel. After a successful login with no purchase in progress, queryPendingOrders
 * asks the SDK about each cached order and reports successful ones as reissued. Login and pay
 * state is shared through static fields, so it spans every instance of the class.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import cn.norrovia.base.ULConfig;
import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULModuleBaseSdk;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.utils.DialogUtil;
import cn.norrovia.utils.PrefsStore;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.miui.zeus.landingpage.sdk.Event;
import com.miui.zeus.landingpage.sdk.EventManager;
import com.miui.zeus.landingpage.sdk.UserInfo;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.pay.QueryOrderCallback;

import java.util.Map;

public class ULXiaomi extends ULModuleBaseSdk {

    private static final String TAG = "ULXiaomi";
    private static final String PAY_CACHE_KEY = "payCacheInfo";
    /**
     * Pay data of the purchase in progress: set in pay's posted runnable, reused by startLogin
     * when the purchase waited on login, and nulled once the pay callback has run.
     */
    private static JsonObject payInfo; //商品信息
    private static UserInfo userInfo;
    /**
     * Stays empty until a login succeeds; pay compares it with EMPTY to decide whether to log in
     * first.
     */
    private static String userId = "";

    private static final String EMPTY = "";

    /**
     * Set when pay finds no user. It makes startLogin skip the login-enabled guard, and after
     * login it either resumes the purchase or reports it as failed.
     */
    private static boolean payAfterLogin;

    /**
     * Event data from the last eventOnUserLogin; only its userData is read, and it is echoed back
     * in the login result.
     */
    private static JsonObject loginData;
    /**
     * Only when true is the login result also sent to /c/userLoginResult.
     */
    private static boolean fromGame;

    /**
     * Read from config in onInitModule; decides whether eventSetVersion starts a login.
     */
    private static boolean autoLogin = true;
    /**
     * Flag of the latest pay call, kept so a failed deferred login can report the waiting purchase
     * with the same flag.
     */
    private static boolean lastPayFlag;

    /**
     * Every cached order lives under PAY_CACHE_KEY as cpOrderId mapped to the pay data's JSON
     * text; the cast is unchecked.
     */
    private Map<String, String> getPayCache(Activity activity) {
        return (Map<String, String>) PrefsStore.getInstance().getMap(activity, PAY_CACHE_KEY);
    }

    /**
     * Reads a single cached order, giving EMPTY when the key is absent.
     */
    private String getPayCacheInfo(Activity activity, String key) {
        return PrefsStore.getInstance().getString(activity, PAY_CACHE_KEY, key, EMPTY);
    }

    /**
     * Only a TRADE_SUCCESS answer leads to a reissue and removal of the entry. Other statuses and
     * onError leave the entry cached, so it is queried again after the next successful login.
     */
    private void queryPendingOrders() {
        ULLog.i(TAG, "查询订单");
        Map<String, String> data = getPayCache(NorroViaManager.getActivity());
        for (final Map.Entry<String, String> entry : data.entrySet()) {
            final String cpOrderNumber = entry.getKey();
            final String payParamStr = entry.getValue();
            ULLog.i(TAG, "cpOrderNumber:" + cpOrderNumber);
            ULLog.i(TAG, "payParamStr:" + payParamStr);
            // An entry without pay data cannot be reissued, so it is dropped without querying the
            // SDK.
            if (payParamStr == null || payParamStr.equals("")) {
                ULLog.i(TAG, cpOrderNumber + "订单已消失，清除");
                clearPayCache(NorroViaManager.getActivity(), cpOrderNumber);
                continue;
            }

            MiCommplatform.getInstance().queryOrderStatus(cpOrderNumber, new QueryOrderCallback() {
                @Override
                public void queryResult(String s) {
                    ULLog.i(TAG, "queryResult:" + s);
                    // Any status not listed keeps -1; only code 0 leads to an action below.
                    int code = -1;
                    switch (s) {
                        case "TRADE_SUCCESS": //交易成功
                            code = 0;
                            break;
                        case "WAIT_BUYER_PAY": //交易创建，等待买家付款
                            code = 1;
                            break;
                        case "TRADE_CLOSED":
                            code = 2;
                            break;
                        case "TRADE_FAIL":
                            code = 3;
                            break;
                        case "TRADE_TIMEOUT":
                            code = 4;
                            break;
                        case "REPEAT_PURCHASE": //重复购买
                            code = 5;
                            break;
                    }

                    if (code == 0) {
                        JsonObject payParam = JsonObject.readFrom(payParamStr);
                        String payId = ULTool.getString(payParam, "payId", "");
                        String userData = ULTool.getString(payParam, "userData", "");
                        // The price comes from the config object under getPayInfoKey, indexed by
                        // payId, and is divided by 100; a stored "600" gives 6.0.
                        float price = Float.parseFloat(ULTool.getString(ULTool.getJsonObject(getJsonConfig(getPayInfoKey()), payId, null), "price", "0")) / 100f;
                        JsonObject result = new JsonObject();
                        result.add("userData", userData);
                        result.add("payId", payId);
                        // Code 1 marks success on /c/prePayResult, unlike the code 0 "waiting"
                        // notice pay sends to /c/payResult.
                        result.add("code", 1);
                        result.add("msg", "补发成功");
                        ULLog.i(TAG, "补发成功");
                        NorroViaManager.JsonRpcCall("/c/prePayResult", result);
                        EventManager.getInstance().dispatchEvent("eventULAccountTask", ULTool.buildAccountTaskData(String.valueOf(2), ULXiaomi.class.getSimpleName(),
                                "", String.valueOf(price), "success", payId, "", cpOrderNumber));

                        // The entry is removed only after the result is reported, so it stays
                        // cached if the reissue does not get this far.
                        clearPayCache(NorroViaManager.getActivity(), cpOrderNumber);
                    }
                }

                @Override
                public void onError(int errorCode) {
                    ULLog.d(TAG, "onError:code=" + errorCode);
                }
            });
        }
    }

    private void clearPayCache(Activity activity, String orderId) {
        PrefsStore.getInstance().remove(activity, PAY_CACHE_KEY, orderId);
    }


    private void savePayCache(Activity activity, String orderId, String value) {
        PrefsStore.getInstance().put(activity, PAY_CACHE_KEY, orderId, value);
    }


    /**
     * All five listeners register with priority -1. Both pay events go to startPay with the raw
     * event data.
     */
    private void registerEvents() {

        // 调用支付
        EventManager.getInstance().addEventListener("eventShowChannelPay", -1, new Event.Listener() {
            @Override
            public void onEvent(Event event) {
                // Stopping propagation keeps other listeners of the same event from handling this
                // pay request too.
                event.stopPropagation();
                JsonValue values = (JsonValue) event.data;
                startPay(values);
            }
        });
        EventManager.getInstance().addEventListener("eventOpenXiaomiPay", -1, new Event.Listener() {
            @Override
            public void onEvent(Event event) {
                event.stopPropagation();
                JsonValue values = (JsonValue) event.data;
                startPay(values);
            }
        });
        EventManager.getInstance().addEventListener("eventSetVersion", -1, new Event.Listener() {
            @Override
            public void onEvent(Event event) {
                // This listener leaves propagation alone, so other modules still see
                // eventSetVersion.
                if (autoLogin) {
                    startLogin();
                }
            }
        });
        EventManager.getInstance().addEventListener("eventOnUserLogin", -1, new Event.Listener() {
            @Override
            public void onEvent(Event event) {
                event.stopPropagation();
                JsonObject data = (JsonObject) event.data;
                loginData = data;
                // fromGame is replaced on every request and defaults to false when absent.
                fromGame = ULTool.getBoolean(data, "fromGame", false);
                startLogin();
            }
        });

        EventManager.getInstance().addEventListener("eventGetUserInfoMsg", -1, new Event.Listener() {
            @Override
            public void onEvent(Event event) {
                event.stopPropagation();
                JsonObject data = ULTool.asJsonObject((JsonValue) event.data, null);
                String userData = ULTool.getString(data, "userData", "");
                JsonObject result = new JsonObject();
                result.set("userData", userData);
                // userInfo exists only after a successful login. Login sets gender to 0 and the
                // avatar to an empty string, so those are the values sent here.
                if (userInfo != null) {
                    result.set("code", 1);
                    result.set("msg", "小米用户授权成功");
                    JsonObject userInfoJson = new JsonObject();
                    userInfoJson.set("nickName", userInfo.getNickName());
                    userInfoJson.set("gender", String.valueOf(userInfo.getGender()));
                    userInfoJson.set("avatarUrl", userInfo.getAvatarUrl());
                    result.set("userInfo", userInfoJson);
                } else {
                    result.set("code", 0);
                    result.set("msg", "小米用户授权失败");
                }
                NorroViaManager.JsonRpcCall("/c/getUserInfoMsgResult", result);
            }
        });
    }

    /**
     * A plain login must pass isLoginEnabled and is then marked as started. A login started by a
     * purchase skips both steps, so a purchase can still bring up login.
     */
    public void startLogin() {
        if (!payAfterLogin) {
            if (!isLoginEnabled()) {
                return;
            }
            markLoginStarted();
        }

        // Retry calls startLogin again with the same payAfterLogin state, so a waiting purchase
        // survives the retry.
        final DialogUtil.ClickCallback retryListener = new DialogUtil.ClickCallback() {
            @Override
            public void onClick(View view) {
                startLogin();
            }
        };
        final DialogUtil.ClickCallback exitListener = new DialogUtil.ClickCallback() {
            @Override
            public void onClick(View view) {
                handleExit(exitState.exitConfirm, null);
            }
        };
        ULTool.showToast(NorroViaManager.getActivity(), "登陆时间可能稍长，请耐心等待，不要做其他操作");
        MiCommplatform.getInstance().miLogin(NorroViaManager.getActivity(), new OnLoginProcessListener() {
            @Override
            public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
                ULLog.i(TAG, "finishLoginProcess:code=" + code);
                // Tells the activity it has window focus again once the SDK's login flow reports
                // back.
                NorroViaManager.getActivity().onWindowFocusChanged(true);

                String loginMsg;
                switch (code) {
                    case 0://登陆成功
                        loginMsg = "登陆成功";
                        ULLog.i(TAG, "nikeName:" + accountInfo.getNikename());
                        ULLog.i(TAG, "uid:" + accountInfo.getUid());
                        // The same UserInfo object is reused across logins, and its fields are
                        // overwritten each time.
                        if (userInfo == null) {
                            userInfo = new UserInfo();
                        }
                        userInfo.setUid(accountInfo.getUid());
                        userInfo.setNickName(accountInfo.getNikename());
                        userInfo.setGender(0);
                        userInfo.setAvatarUrl("");
                        ULLog.i(TAG, userInfo.toString());
                        userId = accountInfo.getUid();
                        // The uid becomes the open id, which is read back through getOpenId for
                        // the result.
                        NorroViaManager.setOpenId(userId);
                        String userData = ULTool.getString(loginData, "userData", "");
                        JsonObject result = new JsonObject();
                        result.set("userData", userData);
                        result.set("code", 1);
                        result.set("msg", "登录成功");
                        JsonObject resultData = new JsonObject();
                        resultData.set("gameId", ULConfig.getGameId());
                        resultData.set("channel", "xiaomi");
                        resultData.set("openId", NorroViaManager.getOpenId());
                        result.set("loginData", resultData);
                        EventManager.getInstance().dispatchEvent("eventOnUserLoginCallback", result);
                        if (fromGame) {
                            NorroViaManager.JsonRpcCall("/c/userLoginResult", result);
                        }
                        // The flag is cleared before resuming the purchase, so a later failed
                        // login cannot report this purchase as failed again.
                        if (payAfterLogin) {
                            payAfterLogin = false;
                            startPay(payInfo);
                        }
                        // Pending orders are checked only when no purchase is in progress, so the
                        // order just started is not queried in the middle of its flow.
                        if (payInfo == null) {
                            queryPendingOrders();
                        }
                        break;
                    // This code neither shows a dialog nor fails a waiting purchase, so
                    // payAfterLogin stays set for the next callback.
                    case -18006:
                        loginMsg = "正在登陆";
                        break;
                    case -12:
                        loginMsg = "登陆取消";
                        // The retry/exit dialog appears only when forced login is configured;
                        // otherwise the toast is the only feedback.
                        if (isForceLogin()) {
                            showLoginFailDialog(NorroViaManager.getActivity(), retryListener, exitListener);
                        }
                        break;
                    default:
                        String msg = "登陆失败";
                        if (!ULTool.isNetworkAvailable(NorroViaManager.getActivity())) {
                            msg += ":请检查网络";
                        }
                        loginMsg = msg;
                        if (isForceLogin()) {
                            showLoginFailDialog(NorroViaManager.getActivity(), retryListener, exitListener);
                        }
                        break;
                }

                ULTool.showToast(NorroViaManager.getActivity(), loginMsg);
                // The outcome is chosen by comparing loginMsg. Any result other than success or
                // in-progress turns a waiting purchase into payFailed, using the flag saved in
                // lastPayFlag.
                if (payAfterLogin && !loginMsg.equals("登陆成功") && !loginMsg.equals("正在登陆")) {
                    payAfterLogin = false;
                    handlePayResult(payState.payFailed, payInfo, lastPayFlag);
                    EventManager.getInstance().dispatchEvent("eventOpenXiaomiPayCallBack", "登陆失败");
                }
            }
        });
    }

    @Override
    protected void pay(final PayRequest payRequest, final boolean flag) {
        // Stored before posting, because a purchase deferred to login is finished from startLogin,
        // which has no access to this parameter.
        lastPayFlag = flag;
        // The whole flow runs on the main thread, which serializes writes to payInfo with the SDK
        // callbacks.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                payInfo = ULTool.asJsonObject(payRequest.getPayData(), null);
                // No logged-in user yet, so the purchase waits on login and is resumed from
                // finishLoginProcess through startPay.
                if (EMPTY.equals(userId)) {
                    payAfterLogin = true;
                    startLogin();
                    return;
                }

                final String product_id = payRequest.getProductId();
                final String cpOrderId = payRequest.getOrderId();
                MiBuyInfo miBuyInfo = new MiBuyInfo();
                miBuyInfo.setCpOrderId(cpOrderId);
                miBuyInfo.setProductCode(product_id);
                miBuyInfo.setCount(1);

                // The order is cached before the SDK call, so an order interrupted before its
                // callback can later be found by queryPendingOrders.
                savePayCache(NorroViaManager.getActivity(), cpOrderId, payInfo.toString());
                MiCommplatform.getInstance().miUniPay(NorroViaManager.getActivity(), miBuyInfo, new OnPayProcessListener() {
                    @Override
                    public void finishPayProcess(int code) {

                        ULLog.i(TAG, "code=" + code);
                        // Success and cancel clear the cached order. Failures, the default branch
                        // and the waiting case keep it, so a later status query can still reissue
                        // it.
                        switch (code) {
                            case 0://购买成功
                                handlePayResult(payState.paySuccess, payInfo, flag);
                                clearPayCache(NorroViaManager.getActivity(), cpOrderId);
                                break;
                            case -18004:
                                handlePayResult(payState.payCancel, payInfo, flag);
                                clearPayCache(NorroViaManager.getActivity(), cpOrderId);
                                break;
                            case -18003:
                                ULTool.showToast(NorroViaManager.getActivity(), "支付失败:code=" + code);
                                handlePayResult(payState.payFailed, payInfo, flag);
                                EventManager.getInstance().dispatchEvent("eventOpenXiaomiPayCallBack", "no reason:code=" + code);
                                break;
                            // Only a "waiting" notice goes to /c/payResult; handlePayResult is not
                            // called for this case.
                            case -18006: //等待支付结果
                                String payId = ULTool.getString(payInfo, "payId", "");
                                String userData = ULTool.getString(payInfo, "userData", "");
                                JsonObject result = new JsonObject();
                                result.add("code", 0);
                                result.add("msg", "支付中,请耐心等待");
                                result.add("payId", payId);
                                result.add("userData", userData);
                                NorroViaManager.JsonRpcCall("/c/payResult", result);
                                break;
                            default:
                                ULTool.showToast(NorroViaManager.getActivity(), "支付失败:code=" + code);
                                handlePayResult(payState.payFailed, payInfo, flag);
                                EventManager.getInstance().dispatchEvent("eventOpenXiaomiPayCallBack", "code=" + code);
                                break;
                        }
                        // Cleared after every outcome, which lets the next successful login run
                        // queryPendingOrders.
                        payInfo = null;
                    }
                });
            }
        });
    }


    @Override
    public void onExit(exitState exitState) {

    }

    @Override
    public void onPayState(payState payState) {

    }

    @Override
    public String getSdkParam(String s) {
        return null;
    }

    @Override
    public String getPayParam(String s) {
        return null;
    }

    @Override
    public void onEvent(JsonValue data) {
        // Event data is handled on the main thread through EventRunnable, not on the caller's
        // thread.
        new Handler(Looper.getMainLooper()).post(new EventRunnable(this, data));
    }

    @Override
    public void onCallback(JsonValue jsonValue) {

    }

    /**
     * Listeners are registered before autoLogin is read, which does no harm because the
     * eventSetVersion listener reads autoLogin only when the event fires.
     */
    @Override
    public void onInitModule() {
        ULLog.i(TAG, "onInitModule");
        ModuleBridge.setBaseListener(baseListener);
        ModuleBridge.setBaseCallback(baseCallback);
        registerEvents();
        // Only a config value of exactly 1 enables auto login; 1 is also the default when the key
        // is missing.
        autoLogin = ULTool.getConfigInt("i_sdk_common_auto_login", 1) == 1;
        MiCommplatform.getInstance().onUserAgreed(NorroViaManager.getActivity());
    }

    @Override
    public void onDisposeModule() {
        ULLog.d(TAG, "onDisposeModule");
    }

    @Override
    public sortLoopLevel getSortLoopLevel() {
        return null;
    }

    /**
     * Changes obj in place and returns null, so callers see the result only through obj. An
     * existing payInfo is merged with the channel config; otherwise the config is used directly if
     * present. isThirdExit is always set to true.
     */
    @Override
    public JsonObject preparePayInfo(JsonObject obj) {
        JsonObject payInfo = ULTool.getJsonObject(obj, "payInfo", null);
        if (payInfo != null) {
            obj.set("payInfo", ULTool.mergeJsonObject(payInfo, getJsonConfig(getPayInfoKey()),
                    false));
        } else if (getJsonConfig(getPayInfoKey()) != null) {
            obj.set("payInfo", getJsonConfig(getPayInfoKey()));
        }
        obj.set("isThirdExit", true);
        return null;
    }

    @Override
    public String getPayInfoKey() {
        // The same key is used here for the merge and by queryPendingOrders to look up prices.
        return "o_sdk_pay_xiaomi_pay_info";
    }
}
