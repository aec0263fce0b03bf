/*
 * Holds the config object given to init; it is kept by reference and replaced whole by each init.
 * Before any init it is empty, so getGameId gives "".
 */
package cn.norrovia.base;

import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;

/**
 * The SDK config handed to NorroViaManager.init.
 */
public class ULConfig {

    private static JsonObject config = new JsonObject();

    public static void init(JsonObject obj) {
        config = obj;
    }

    public static JsonObject getConfig() {
        return config;
    }

    public static String getGameId() {
        return ULTool.getString(config, "s_sdk_common_game_id", "");
    }
}
