/*
 * Plain stand-in for the Xiaomi game-center SDK: sign-in and billing are not rebuilt. Every call
 * answers on the main looper with the public static fields below: a login with a local account,
 * an unpaid payment (-18004) and an order that waits for payment. Only tests set other answers.
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.pay.QueryOrderCallback;

public class MiCommplatform {

    public static int loginCode = 0;
    public static String uid = "local";
    public static String nickname = "本地玩家";
    public static int payCode = -18004;
    public static String orderStatus = "WAIT_BUYER_PAY";

    private static final MiCommplatform INSTANCE = new MiCommplatform();

    public static MiCommplatform getInstance() {
        return INSTANCE;
    }

    public void onUserAgreed(Activity activity) {
    }

    public void miLogin(Activity activity, final OnLoginProcessListener listener) {
        final int code = loginCode;
        final MiAccountInfo account = code == 0 ? new MiAccountInfo(uid, nickname) : null;
        answer(new Runnable() {
            @Override
            public void run() {
                listener.finishLoginProcess(code, account);
            }
        });
    }

    /**
     * Ignores activity and buyInfo and answers with payCode alone; the Xiaomi SDK bills the order
     * in buyInfo through its own payment screen.
     */
    public void miUniPay(Activity activity, MiBuyInfo buyInfo, final OnPayProcessListener listener) {
        final int code = payCode;
        answer(new Runnable() {
            @Override
            public void run() {
                listener.finishPayProcess(code);
            }
        });
    }

    public void queryOrderStatus(String cpOrderId, final QueryOrderCallback callback) {
        final String status = orderStatus;
        answer(new Runnable() {
            @Override
            public void run() {
                callback.queryResult(status);
            }
        });
    }

    private void answer(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
