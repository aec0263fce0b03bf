/* Plain stand-in for the Xiaomi game-center SDK's order status callback. */
package com.xiaomi.gamecenter.sdk.pay;

public interface QueryOrderCallback {
    void queryResult(String status);

    void onError(int errorCode);
}
