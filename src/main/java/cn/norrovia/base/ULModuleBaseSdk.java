/*
 * Shared base for channel modules. The game's events reach an instance through its bridge
 * adapters, and startPay turns a pay request into a PayRequest for the subclass's pay. The
 * subclass reports back through handlePayResult and handleExit, which notify the subclass first
 * and then the game or the activity. Login attempts share one static start time, so the 3-second
 * guard covers every module instance.
 */
package cn.norrovia.base;

import android.app.Activity;
import android.os.SystemClock;

import cn.norrovia.module.sdk.ModuleBridge;
import cn.norrovia.utils.DialogUtil;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.miui.zeus.landingpage.sdk.EventManager;

import java.util.UUID;

/**
 * Base of every channel module: event and callback entry points, payment start and result,
 * exit, login guard and config access.
 */
public abstract class ULModuleBaseSdk {

    private static final long LOGIN_INTERVAL = 3000;
    /**
     * Static and 0 until the first markLoginStarted; every instance shares it.
     */
    private static long loginStartTime;

    public enum exitState {
        exitConfirm
    }

    public enum payState {
        paySuccess(1, "支付成功"), payCancel(2, "支付取消"), payFailed(3, "支付失败");

        private final int code;
        private final String msg;

        payState(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }
    }

    public enum sortLoopLevel {
    }

    public static class PayRequest {
        private final JsonValue payData;
        private final String productId;
        private final String orderId;

        /**
         * payData is the request as received, not the parsed object, so subclasses see every
         * member the game sent.
         */
        PayRequest(JsonValue payData, String productId, String orderId) {
            this.payData = payData;
            this.productId = productId;
            this.orderId = orderId;
        }

        public JsonValue getPayData() {
            return payData;
        }

        public String getProductId() {
            return productId;
        }

        public String getOrderId() {
            return orderId;
        }
    }

    public static class EventRunnable implements Runnable {
        private final ULModuleBaseSdk module;
        private final JsonValue values;

        public EventRunnable(ULModuleBaseSdk module, JsonValue values) {
            this.module = module;
            this.values = values;
        }

        @Override
        public void run() {
            ULLog.i(module.getClass().getSimpleName(), "onEvent:" + values);
            // values must be a JSON object. Its "event" string ("" if absent) names the
            // EventManager event, and its "data" member, null when absent, is passed on unchanged.
            JsonObject event = values.asObject();
            EventManager.getInstance().dispatchEvent(ULTool.getString(event, "event", ""), event.get("data"));
        }
    }

    protected ModuleBridge.BaseListener baseListener = new ModuleBridge.BaseListener() {
        @Override
        public void onEvent(JsonValue data) {
            ULModuleBaseSdk.this.onEvent(data);
        }
    };

    protected ModuleBridge.BaseCallback baseCallback = new ModuleBridge.BaseCallback() {
        @Override
        public void onCallback(JsonValue data) {
            ULModuleBaseSdk.this.onCallback(data);
        }
    };

    public void startPay(JsonValue data) {
        // A request that is not an object leaves payData null, so payId is "" and fromGame is
        // false.
        JsonObject payData = ULTool.asJsonObject(data, null);
        String payId = ULTool.getString(payData, "payId", "");
        // With {"gold60":{"productId":"com.demo.gold60"}} under the subclass's pay-info key, payId
        // gold60 gives productId com.demo.gold60. An unknown payId x has no entry, so the
        // productId falls back to x.
        JsonObject product = ULTool.getJsonObject(getJsonConfig(getPayInfoKey()), payId, null);
        // Every call gets a fresh random UUID as its order id, so a repeated request becomes a new
        // order.
        PayRequest request = new PayRequest(data, ULTool.getString(product, "productId", payId),
                UUID.randomUUID().toString());
        pay(request, ULTool.getBoolean(payData, "fromGame", false));
    }

    protected void handlePayResult(payState state, JsonObject payInfo, boolean fromGame) {
        onPayState(state);
        if (fromGame) {
            JsonObject result = new JsonObject();
            // For example, payCancel sends code 2 and its msg, plus the payId and userData from
            // payInfo, each "" when missing.
            result.add("code", state.code);
            result.add("msg", state.msg);
            result.add("payId", ULTool.getString(payInfo, "payId", ""));
            result.add("userData", ULTool.getString(payInfo, "userData", ""));
            NorroViaManager.JsonRpcCall("/c/payResult", result);
        }
    }

    protected void handleExit(exitState state, JsonValue data) {
        // onExit runs before finish, and init must already have stored the activity.
        onExit(state);
        NorroViaManager.getActivity().finish();
    }

    protected boolean isLoginEnabled() {
        // True before any login, or once 3000 ms have passed. A login started at 10000 ms blocks
        // until 13000 ms, so at 12500 ms this is false.
        return loginStartTime == 0 || SystemClock.elapsedRealtime() - loginStartTime >= LOGIN_INTERVAL;
    }

    protected void markLoginStarted() {
        loginStartTime = SystemClock.elapsedRealtime();
    }

    protected boolean isForceLogin() {
        // Only the integer 1 turns forced login on; a missing or non-number value counts as 0.
        return ULTool.getConfigInt("i_sdk_common_force_login", 0) == 1;
    }

    protected void showLoginFailDialog(Activity activity, DialogUtil.ClickCallback retry, DialogUtil.ClickCallback exit) {
        DialogUtil.showDialog(activity, "登陆失败", "登陆失败，请重试", "重试", retry, "退出游戏", exit);
    }

    protected JsonObject getJsonConfig(String key) {
        // null when the key is missing or does not hold a JSON object.
        return ULTool.getJsonObject(ULConfig.getConfig(), key, null);
    }

    protected abstract void pay(PayRequest payRequest, boolean fromGame);

    public abstract void onExit(exitState state);

    public abstract void onPayState(payState state);

    public abstract String getSdkParam(String key);

    public abstract String getPayParam(String key);

    public abstract void onEvent(JsonValue data);

    public abstract void onCallback(JsonValue data);

    public abstract void onInitModule();

    public abstract void onDisposeModule();

    public abstract sortLoopLevel getSortLoopLevel();

    public abstract JsonObject preparePayInfo(JsonObject obj);

    public abstract String getPayInfoKey();
}
