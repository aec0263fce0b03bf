/*
 * Static helpers: JSON getters that accept a null object or a missing key and return the given
 * default, a member merge, a config integer read, a toast, a network check and the builder for
 * account-task data.
 */
package cn.norrovia.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import cn.norrovia.base.ULConfig;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * Null-safe JSON access and small Android helpers.
 */
public class ULTool {

    public static String getString(JsonObject obj, String key, String defValue) {
        JsonValue value = obj == null ? null : obj.get(key);
        if (value == null || value.isNull()) {
            return defValue;
        }
        // Values that are not strings come back as JSON text: the number 600 gives "600", and an
        // object gives its serialized form. A JSON null gives defValue.
        return value.isString() ? value.asString() : value.toString();
    }

    public static boolean getBoolean(JsonObject obj, String key, boolean defValue) {
        JsonValue value = obj == null ? null : obj.get(key);
        // Only a real boolean counts; the string "true" gives defValue.
        return value != null && value.isBoolean() ? value.asBoolean() : defValue;
    }

    public static JsonObject getJsonObject(JsonObject obj, String key, JsonObject defValue) {
        return asJsonObject(obj == null ? null : obj.get(key), defValue);
    }

    public static JsonObject asJsonObject(JsonValue value, JsonObject defValue) {
        return value != null && value.isObject() ? value.asObject() : defValue;
    }

    /**
     * Copies into target the members of source that target lacks, or all of them with override.
     */
    public static JsonObject mergeJsonObject(JsonObject target, JsonObject source, boolean override) {
        // target must be non-null whenever source is; a null source returns target unchanged.
        if (source != null) {
            for (JsonObject.Member member : source) {
                // A member holding JSON null counts as present, so it is kept unless override is
                // set. New names are appended in source order: merging {"p1":…} into {"p2":{}}
                // gives the names p2, p1.
                if (override || target.get(member.getName()) == null) {
                    target.set(member.getName(), member.getValue());
                }
            }
        }
        return target;
    }

    public static int getConfigInt(String key, int defValue) {
        JsonValue value = ULConfig.getConfig().get(key);
        // Reads ULConfig directly; the string "1" is not a number, so it gives defValue.
        return value != null && value.isNumber() ? value.asInt() : defValue;
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both give false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static JsonObject buildAccountTaskData(String type, String channel, String openId, String price,
                                                  String state, String payId, String msg, String orderId) {
        // Members are added in a fixed order, all as the strings given.
        JsonObject data = new JsonObject();
        data.add("type", type);
        data.add("channel", channel);
        data.add("openId", openId);
        data.add("price", price);
        data.add("state", state);
        data.add("payId", payId);
        data.add("msg", msg);
        data.add("orderId", orderId);
        return data;
    }
}
