/*
 * Holds one process-wide IMSEPayAPI and starts MSEPay payments from a URL. init builds the API
 * from a context and app id and replaces any earlier instance, and startPay hands the URL to it.
 * startPay wraps the caller's callback so that each result is logged before it is relayed. If init
 * has not run, startPay logs an error and returns without ever calling the callback.
 */
package com.tencent.wecard.wecardpay.manager;

import android.content.Context;
import android.util.Log;

import com.tencent.msepay.sdk.openapi.IMSEPayAPI;
import com.tencent.msepay.sdk.openapi.MSEPayAPIFactory;
import com.tencent.msepay.sdk.openapi.MSEPayCallback;

import java.util.HashMap;

public class MSEPayManager {
    private static final String TAG = "MSEPayManager";

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile MSEPayManager singleton = null;

    private IMSEPayAPI msePayAPI;
    private String appId = null;

    private MSEPayManager() {
        // private constructor to prevent instantiation
    }

    /**
     * The lock is taken only while the instance is still null, and the second check stops two
     * racing threads from creating two instances.
     */
    public static MSEPayManager getInstance() {
        if (singleton == null) {
            synchronized (MSEPayManager.class) {
                if (singleton == null) {
                    singleton = new MSEPayManager();
                }
            }
        }
        return singleton;
    }

    public void init(Context context, String appId) {
        this.appId = appId;
        this.msePayAPI = MSEPayAPIFactory.createMSEPayAPI(context, appId);
    }

    public void startPay(String url, final MSEPayCallback callback) {
        // On this early return the caller's callback is never called, so a caller waiting for a
        // result gets none.
        if (msePayAPI == null) {
            Log.e(TAG, "MSEPayAPI is not initialized. Call init() first.");
            return;
        }

        msePayAPI.start(url, new MSEPayCallback() {
            @Override
            public void onReceiveResult(int retCode, HashMap<String, Object> result) {
                Log.d(TAG, "onReceiveResult: retCode=" + retCode + ", result=" + result);
                // A null callback is allowed, and then the result is only logged.
                if (null != callback) {
                    callback.onReceiveResult(retCode, result);
                }
            }
        });
    }
}
