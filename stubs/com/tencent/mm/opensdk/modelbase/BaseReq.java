// Stand-in for the WeChat OpenSDK, written for this project from its callers: not the maker's code.
package com.tencent.mm.opensdk.modelbase;

import android.content.Intent;

/** A request that IWXAPI.sendReq hands to WeChat's app. */
public abstract class BaseReq {
    /** Puts every field of the request into the Intent handed to WeChat. */
    public abstract void fillExtras(Intent intent);
}
