// Stand-in for the WeChat OpenSDK, written for this project from its callers: not the maker's code.
// It hands each request to WeChat's app (package com.tencent.mm) as an Intent.
package com.tencent.mm.opensdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class WXAPIFactory {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String ACTION_SEND_REQ = "com.tencent.mm.opensdk.SEND_REQ";
    private static final String EXTRA_APP_ID = "registeredAppId";

    /**
     * This stub ignores both arguments and only records the id given to registerApp; in the
     * OpenSDK, checkSignature makes it verify the WeChat app's signature.
     */
    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String registeredAppId;

            @Override
            public boolean registerApp(String appId) {
                registeredAppId = appId;
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (registeredAppId == null) {
                    return false;
                }
                Intent intent = new Intent(ACTION_SEND_REQ).setPackage(WECHAT_PACKAGE)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(EXTRA_APP_ID, registeredAppId);
                req.fillExtras(intent);
                try {
                    context.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            }
        };
    }
}
