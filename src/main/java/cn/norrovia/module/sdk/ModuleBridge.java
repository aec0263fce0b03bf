/*
 * Static relay: onEvent and onCallback call whichever listener and callback were set last, so a
 * later set replaces an earlier one. One module therefore receives everything, and each must be
 * set before its first call.
 */
package cn.norrovia.module.sdk;

import com.eclipsesource.json.JsonValue;

/**
 * Hands the game's events and callbacks to the module that registered for them.
 */
public class ModuleBridge {

    private static BaseListener baseListener;
    private static BaseCallback baseCallback;

    public interface BaseListener {
        void onEvent(JsonValue data);
    }

    public interface BaseCallback {
        void onCallback(JsonValue data);
    }

    public static void setBaseListener(BaseListener listener) {
        baseListener = listener;
    }

    public static void setBaseCallback(BaseCallback callback) {
        baseCallback = callback;
    }

    public static void onEvent(JsonValue data) {
        baseListener.onEvent(data);
    }

    public static void onCallback(JsonValue data) {
        baseCallback.onCallback(data);
    }
}
