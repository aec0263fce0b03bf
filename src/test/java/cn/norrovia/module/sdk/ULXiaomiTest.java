/*
 * Drives ULXiaomi end to end through ModuleBridge events under Robolectric, with MiCommplatform's
 * static fields choosing each login, payment and order answer. start initializes the SDK and
 * records every path and result. send and later advance the main looper so that posted answers
 * run, and last and payCache read the newest result and the cached orders.
 */
package cn.norrovia.module.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.utils.PrefsStore;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.miui.zeus.landingpage.sdk.Event;
import com.miui.zeus.landingpage.sdk.EventManager;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The jobs as the game runs them. ULXiaomi's state is static and lives through the whole class, so
 * the tests run in name order: the ones before any login come first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ULXiaomiTest {

    /**
     * A payment of p1 that asks for a result; each cached order holds this same JSON.
     */
    private static final String PAY = "{\"payId\":\"p1\",\"userData\":\"u5\",\"fromGame\":true}";
    /**
     * paths and results grow together, so the same index refers to one JsonRpcCall.
     */
    private final List<String> paths = new ArrayList<>();
    private final List<JsonObject> results = new ArrayList<>();
    private static int minutes;
    private Activity activity;

    /**
     * extraConfig must start with a comma, because it is spliced in just before the config's
     * closing brace.
     */
    private void start(String extraConfig) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        JsonObject config = Json.parse("{\"s_sdk_common_game_id\":\"g1\",\"o_sdk_pay_xiaomi_pay_info\":"
                + "{\"p1\":{\"price\":\"600\",\"productId\":\"com.g1.p1\"}}" + extraConfig + "}").asObject();
        NorroViaManager.init(activity, config, new NorroViaManager.JsonRpcListener() {
            @Override
            public void onJsonRpcCall(String path, JsonObject data) {
                paths.add(path);
                results.add(data);
            }
        });
        // Robolectric sets the clock back for each test, the time of the last login stays: each test
        // starts a minute later than the one before, so no earlier login is recent.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(++minutes));
    }

    private void send(String event, String data) {
        // data is spliced in as raw JSON, so a string value needs its own quotes.
        ModuleBridge.onEvent(Json.parse("{\"event\":\"" + event + "\",\"data\":" + data + "}"));
        shadowOf(getMainLooper()).idle();
    }

    private void later() {
        // Four seconds is past the 3-second login guard.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    private JsonObject last(String path) {
        int index = paths.lastIndexOf(path);
        // The newest result for the path, or null if none was sent.
        return index < 0 ? null : results.get(index);
    }

    private Map<String, ?> payCache() {
        // Orders kept in the payCacheInfo store, one entry per order, each value being the pay
        // request's JSON text.
        return PrefsStore.getInstance().getMap(activity, "payCacheInfo");
    }

    @Test
    public void a_startSendsPayInfo() {
        start("");
        JsonObject init = last("/c/initResult");
        // The config's pay info, and isThirdExit set to true, reach the game at init.
        assertEquals(Json.parse("{\"p1\":{\"price\":\"600\",\"productId\":\"com.g1.p1\"}}"), init.get("payInfo"));
        assertTrue(init.get("isThirdExit").asBoolean());

        // A request's pay info keeps its own members and gains the config's that it lacks.
        JsonObject request = Json.parse("{\"payInfo\":{\"p2\":{}}}").asObject();
        new ULXiaomi().preparePayInfo(request);
        // p2 stays first, and the config's p1 is appended after it.
        assertEquals(Arrays.asList("p2", "p1"), request.get("payInfo").asObject().names());
        request = Json.parse("{\"payInfo\":{\"p1\":{}}}").asObject();
        new ULXiaomi().preparePayInfo(request);
        // An entry the request already has is not replaced by the config's.
        assertEquals(Json.parse("{\"p1\":{}}"), request.get("payInfo"));
    }

    @Test
    public void b_noAutoLoginWhenOff() {
        start(",\"i_sdk_common_auto_login\":0");
        send("eventSetVersion", "\"1.0\"");
        // With auto login off, setting the version shows no login toast.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void c_userInfoBeforeLogin() {
        start("");
        send("eventGetUserInfoMsg", "{\"userData\":\"u0\"}");
        // No login has happened yet in this class, so authorization fails with code 0.
        assertEquals(Json.parse("{\"userData\":\"u0\",\"code\":0,\"msg\":\"小米用户授权失败\"}"),
                last("/c/getUserInfoMsgResult"));
    }

    @Test
    public void d_payBeforeLogin() {
        start("");
        MiCommplatform.loginCode = -12;
        send("eventOnUserLogin", "{\"userData\":\"u1\",\"fromGame\":true}");
        // Within 3 seconds of that login, the payment's own login still runs, and its cancel fails
        // the payment.
        send("eventShowChannelPay", PAY);
        // Code 3 is payFailed; the login code -12 answers as a cancel.
        assertEquals(3, last("/c/payResult").getInt("code", 0));

        MiCommplatform.loginCode = 0;
        send("eventOpenXiaomiPay", PAY);
        // With login answering 0, the payment goes through login and then pay, and the default pay
        // code -18004 gives code 2, cancelled.
        assertEquals(Json.parse("{\"code\":2,\"msg\":\"支付取消\",\"payId\":\"p1\",\"userData\":\"u5\"}"),
                last("/c/payResult"));
    }

    @Test
    public void e_autoLogin() {
        start("");
        send("eventSetVersion", "{}");
        assertEquals("登陆成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void f_loginByGameOnceIn3Seconds() {
        start("");
        send("eventOnUserLogin", "{\"userData\":\"u2\",\"fromGame\":true}");
        // gameId comes from the config, and openId comes from MiCommplatform's uid.
        assertEquals(Json.parse("{\"userData\":\"u2\",\"code\":1,\"msg\":\"登录成功\",\"loginData\":"
                + "{\"gameId\":\"g1\",\"channel\":\"xiaomi\",\"openId\":\"local\"}}"), last("/c/userLoginResult"));

        // Within 3 seconds a login is ignored; one that the game does not ask for sends no result.
        send("eventOnUserLogin", "{\"userData\":\"u3\",\"fromGame\":true}");
        later();
        send("eventOnUserLogin", "{\"userData\":\"u4\",\"fromGame\":false}");
        // u2 is still the newest result: u3 fell inside the guard, and u4, though past it, had
        // fromGame false.
        assertEquals("u2", last("/c/userLoginResult").getString("userData", null));
        // The u4 login restarted the guard, so another wait is needed before u3 can run.
        later();
        send("eventOnUserLogin", "{\"userData\":\"u3\",\"fromGame\":true}");
        assertEquals("u3", last("/c/userLoginResult").getString("userData", null));
    }

    @Test
    public void g_userInfoAfterLogin() {
        start("");
        // A login with no fromGame logs in without sending a result.
        send("eventOnUserLogin", "{}");
        send("eventGetUserInfoMsg", "{\"userData\":\"u6\"}");
        // nickName is MiCommplatform's nickname, and gender comes back as the string "0".
        assertEquals(Json.parse("{\"userData\":\"u6\",\"code\":1,\"msg\":\"小米用户授权成功\",\"userInfo\":"
                + "{\"nickName\":\"本地玩家\",\"gender\":\"0\",\"avatarUrl\":\"\"}}"), last("/c/getUserInfoMsgResult"));
    }

    @Test
    public void h_payWhenLoggedIn() {
        start("");
        send("eventOnUserLogin", "{}");
        // Pay code, result code, orders left in the cache: only paid and cancelled ones leave it.
        int[][] cases = {{0, 1, 0}, {-18004, 2, 0}, {-18003, 3, 1}, {-18006, 0, 2}};
        for (int[] c : cases) {
            MiCommplatform.payCode = c[0];
            // Tracing the rows: 0 gives code 1 and -18004 gives code 2, with the cache still
            // empty. -18003 gives code 3 and leaves one order, and -18006 gives code 0 and leaves
            // a second. eventShowChannelPay is sent while the cache should be empty,
            // eventOpenXiaomiPay afterwards.
            send(c[2] == 0 ? "eventShowChannelPay" : "eventOpenXiaomiPay", PAY);
            JsonObject result = last("/c/payResult");
            assertEquals(c[1], result.getInt("code", -1));
            assertEquals("p1", result.getString("payId", null));
            assertEquals("u5", result.getString("userData", null));
            assertEquals(c[2], payCache().size());
        }
        // Each cached value is the pay request exactly as the game sent it.
        assertEquals(Json.parse(PAY), Json.parse((String) payCache().values().iterator().next()));
    }

    @Test
    public void i_reissueAfterLogin() {
        start("");
        PrefsStore.getInstance().put(activity, "payCacheInfo", "o1", "{\"payId\":\"p1\",\"userData\":\"u7\"}");
        // An order whose value is an empty string, stored next to a valid one.
        PrefsStore.getInstance().put(activity, "payCacheInfo", "o2", "");
        final List<JsonObject> tasks = new ArrayList<>();
        // A priority-0 listener that records every account task the reissue sends.
        EventManager.getInstance().addEventListener("eventULAccountTask", 0, new Event.Listener() {
            @Override
            public void onEvent(Event event) {
                tasks.add((JsonObject) event.data);
            }
        });
        MiCommplatform.orderStatus = "TRADE_SUCCESS";
        send("eventOnUserLogin", "{}");
        // A paid cached order is reissued with code 1, and its userData and payId come from the
        // cached JSON.
        assertEquals(Json.parse("{\"userData\":\"u7\",\"payId\":\"p1\",\"code\":1,\"msg\":\"补发成功\"}"),
                last("/c/prePayResult"));
        // The config's price "600" is reported as "6.0".
        assertEquals("6.0", tasks.get(0).getString("price", null));
        // Both o1 and the empty o2 leave the cache; o2 adds no task, as the task count below
        // shows.
        assertTrue(payCache().isEmpty());

        PrefsStore.getInstance().put(activity, "payCacheInfo", "o3", "{\"payId\":\"p1\"}");
        MiCommplatform.orderStatus = "TRADE_CLOSED";
        later();
        send("eventOnUserLogin", "{}");
        // A closed order stays in the cache and sends no task.
        assertEquals(1, payCache().size());
        assertEquals(1, tasks.size());
    }

    @Test
    public void j_loginFailure() {
        start("");
        MiCommplatform.loginCode = -12;
        send("eventOnUserLogin", "{}");
        // Without forced login, a cancel shows a toast and no dialog.
        assertEquals("登陆取消", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // This second start moves the clock on by another minute and turns forced login on.
        start(",\"i_sdk_common_force_login\":1");
        MiCommplatform.loginCode = -1;
        send("eventOnUserLogin", "{}");
        assertEquals("登陆失败", ShadowToast.getTextOfLatestToast());
        // With forced login, a failure brings up the retry-or-exit dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("登陆失败", shadowOf(dialog).getTitle());
        MiCommplatform.loginCode = 0;
        // Waits past the 3-second guard before the retry's login.
        later();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("登陆成功", ShadowToast.getTextOfLatestToast());

        MiCommplatform.loginCode = -12;
        later();
        send("eventOnUserLogin", "{}");
        // The exit button finishes the activity from the latest start.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
