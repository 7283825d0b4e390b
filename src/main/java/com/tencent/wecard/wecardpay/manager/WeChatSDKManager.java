/*
 * Wraps the WeChat OpenSDK IWXAPI as a process-wide singleton. regToWx creates the API, registers
 * the app id with WeChat, and adds a broadcast receiver that registers again whenever WeChat sends
 * its refresh broadcast. launchMiniProgram and payForWechat both send their requests through the
 * wxapi field, so regToWx has to run before either is called. The appId stored by regToWx is the
 * one later placed in payment requests.
 */
package com.tencent.wecard.wecardpay.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatSDKManager {
    private static final String TAG = "WeChatSDKManager";
    /**
     * volatile is needed for the double-checked locking in getInstance.
     */
    private static volatile WeChatSDKManager singleton = null;
    private IWXAPI wxapi;

    private String appId = null;

    private WeChatSDKManager() {
        // private constructor to prevent instantiation
    }

    /**
     * The third argument to createWXAPI is the SDK's signature-check flag; each call creates a new
     * API and registers another receiver on the given context.
     */
    public void regToWx(Context context, final String appId) {
        this.appId = appId;
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        wxapi = WXAPIFactory.createWXAPI(context, appId, true);

        // 将该app注册到微信
        wxapi.registerApp(appId);

        // 收到微信刷新广播时重新注册
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "onReceive: " + intent.getAction());
                // 将该app注册到微信
                wxapi.registerApp(appId);
            }
        };
        // WeChat sends this action when it wants connected apps to register again.
        context.registerReceiver(receiver, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    public static WeChatSDKManager getInstance() {
        if (singleton == null) {
            synchronized (WeChatSDKManager.class) {
                if (singleton == null) {
                    singleton = new WeChatSDKManager();
                }
            }
        }
        return singleton;
    }

    /**
     * 跳转到小程序
     */
    public void launchMiniProgram(String userName, String path) {
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName; // 填小程序原始id
        req.path = path;           // 填小程序路径，如果不带路径，可以填空字符串
        // The release type opens the published version of the mini program.
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
        wxapi.sendReq(req);
    }

    /**
     * 微信支付
     */
    public void payForWechat(String partnerId, String prepayId, String nonceStr, String timeStamp, String sign) {
        PayReq request = new PayReq();
        // Comes from the last regToWx call and is still null if regToWx never ran.
        request.appId = appId;
        // 商户号
        request.partnerId = partnerId;
        // 预支付订单
        request.prepayId = prepayId;
        // WeChat app payment expects this fixed package value.
        request.packageValue = "Sign=WXPay";
        request.nonceStr = nonceStr;
        // 时间戳
        request.timeStamp = timeStamp;
        // 签名
        request.sign = sign;
        wxapi.sendReq(request);
    }

    /**
     * 分享到微信
     */
    public void share() {
    }

}
