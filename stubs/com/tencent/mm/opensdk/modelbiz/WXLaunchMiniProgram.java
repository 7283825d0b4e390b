// Stand-in for the WeChat OpenSDK, written for this project from its callers: not the maker's code.
package com.tencent.mm.opensdk.modelbiz;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class WXLaunchMiniProgram {
    public static class Req extends BaseReq {
        public static final int MINIPROGRAM_TYPE_RELEASE = 0;

        public String userName;
        public String path;
        public int miniprogramType;

        @Override
        public void fillExtras(Intent intent) {
            intent.putExtra("userName", userName);
            intent.putExtra("path", path);
            intent.putExtra("miniprogramType", miniprogramType);
        }
    }
}
