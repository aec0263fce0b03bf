/*
 * Starts the SDK and routes every result back to the game. init keeps the activity and listener,
 * installs the config, starts a fresh ULXiaomi module and sends the pay info it prepares as
 * "/c/initResult". Later results pass through JsonRpcCall, which logs each one and calls the
 * listener on the caller's thread.
 */
package cn.norrovia.base;

import android.app.Activity;

import cn.norrovia.module.sdk.ULXiaomi;

import com.eclipsesource.json.JsonObject;

/**
 * Entry of the SDK: the game starts it with init and receives every result through its
 * JsonRpcListener.
 */
public class NorroViaManager {

    private static final String TAG = "NorroViaManager";
    private static Activity activity;
    private static JsonRpcListener listener;
    private static String openId = "";

    public interface JsonRpcListener {
        void onJsonRpcCall(String path, JsonObject data);
    }

    public static void init(Activity gameActivity, JsonObject config, JsonRpcListener rpcListener) {
        // Both are stored before the module starts, because JsonRpcCall needs the listener already
        // set.
        activity = gameActivity;
        listener = rpcListener;
        ULConfig.init(config);
        ULXiaomi module = new ULXiaomi();
        module.onInitModule();
        JsonObject initResult = new JsonObject();
        module.preparePayInfo(initResult);
        JsonRpcCall("/c/initResult", initResult);
    }

    public static Activity getActivity() {
        return activity;
    }

    public static void setOpenId(String id) {
        openId = id;
    }

    public static String getOpenId() {
        return openId;
    }

    public static void JsonRpcCall(String path, JsonObject data) {
        ULLog.i(TAG, "JsonRpcCall " + path + ":" + data);
        listener.onJsonRpcCall(path, data);
    }
}
