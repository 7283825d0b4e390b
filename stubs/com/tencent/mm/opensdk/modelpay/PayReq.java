// Stand-in for the WeChat OpenSDK, written for this project from its callers: not the maker's code.
package com.tencent.mm.opensdk.modelpay;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;

    @Override
    public void fillExtras(Intent intent) {
        intent.putExtra("appId", appId);
        intent.putExtra("partnerId", partnerId);
        intent.putExtra("prepayId", prepayId);
        intent.putExtra("packageValue", packageValue);
        intent.putExtra("nonceStr", nonceStr);
        intent.putExtra("timeStamp", timeStamp);
        intent.putExtra("sign", sign);
    }
}
