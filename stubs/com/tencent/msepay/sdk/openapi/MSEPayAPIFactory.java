// Stand-in for the MSEPay payment service, written for this project from its callers: not the
// maker's code. No payment is made: each start answers later, on the main thread, pay_status FAILED.
package com.tencent.msepay.sdk.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class MSEPayAPIFactory {
    private static String payStatus = "FAILED";

    /** For tests only: the pay_status that the next starts answer. */
    public static void answerForTest(String status) {
        payStatus = status;
    }

    public static IMSEPayAPI createMSEPayAPI(Context context, String appId) {
        return new IMSEPayAPI() {
            @Override
            public void start(String url, final MSEPayCallback callback) {
                final HashMap<String, Object> result = new HashMap<>();
                result.put("pay_status", payStatus);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onReceiveResult("SUCCEEDED".equals(result.get("pay_status")) ? 0 : -1, result);
                    }
                });
            }
        };
    }
}
