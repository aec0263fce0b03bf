/*
 * Plays the game's side in one Robolectric run. It starts the SDK with a game id and one product,
 * gold60, sends each request as an event through ModuleBridge and prints every path and result the
 * SDK returns.
 */
package cn.norrovia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.module.sdk.ModuleBridge;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The game's part: it starts the SDK, sends its requests as events and prints every result.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void main() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Pay info lives under o_sdk_pay_xiaomi_pay_info, keyed by payId.
        JsonObject config = Json.parse("{\"s_sdk_common_game_id\":\"demo\",\"o_sdk_pay_xiaomi_pay_info\":"
                + "{\"gold60\":{\"price\":\"600\",\"productId\":\"com.demo.gold60\"}}}").asObject();
        NorroViaManager.init(activity, config, new NorroViaManager.JsonRpcListener() {
            @Override
            public void onJsonRpcCall(String path, JsonObject data) {
                System.out.println(path + " " + data);
            }
        });
        // Auto login is not turned off here, so setting the version also starts a login.
        send("{\"event\":\"eventSetVersion\",\"data\":\"1.0.0\"}");
        // A login request within 3 seconds of the automatic one is ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        send("{\"event\":\"eventOnUserLogin\",\"data\":{\"userData\":\"login-1\",\"fromGame\":true}}");
        // Both pay events buy gold60. MiCommplatform's default pay code, -18004, makes each one
        // end with code 2, cancelled.
        send("{\"event\":\"eventShowChannelPay\",\"data\":{\"payId\":\"gold60\",\"userData\":\"pay-1\",\"fromGame\":true}}");
        send("{\"event\":\"eventOpenXiaomiPay\",\"data\":{\"payId\":\"gold60\",\"userData\":\"pay-2\",\"fromGame\":true}}");
        send("{\"event\":\"eventGetUserInfoMsg\",\"data\":{\"userData\":\"info-1\"}}");
    }

    private void send(String event) {
        ModuleBridge.onEvent(Json.parse(event));
        // Idling runs the answers posted to the main looper, so each result arrives before the
        // next event.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
