/*
 * Lets the payment page run native commands and receive their results. The page calls send with a
 * command name, a JSON data string and a callback id. Replies come back through
 * window.JavaScriptBridge.onReceive(callbackId, jsonString), run in the WebView on its UI thread.
 * Simple commands are answered once at the end of send. The payment commands return early and
 * reply through sendToJS, often first with code 999 for "waiting" and later with the SDK result
 * under the same callback id. payStatusChange and the Alipay URL route also push status strings to
 * the listener that the activity passes to its callback.
 */
package com.tencent.wecard.wecardpay.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.tencent.msepay.sdk.openapi.MSEPayCallback;
import com.tencent.wecard.wecardpay.manager.MSEPayManager;
import com.tencent.wecard.wecardpay.manager.WeChatSDKManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * web页面和android通信的主要类
 */
public class JavaScriptBridge {
    /**
     * Success is 0 and failure is -1, while the pending replies use a literal 999; the Alipay
     * routes instead put the SDK's own status string in "code".
     */
    private static final Integer SUCCESS_CODE = 0;
    private static final Integer ERROR_CODE_GENERIC = -1;
    /**
     * Has to be an Activity, because closeWindow and both Alipay routes cast it to Activity.
     */
    Context mContext;
    WebView mWebView;
    WebviewProxy.JavaScriptBridgeListener mListener;

    public JavaScriptBridge(Context context, WebView webView, WebviewProxy.JavaScriptBridgeListener listener) {
        this.mContext = context;
        this.mWebView = webView;
        this.mListener = listener;
    }

    /**
     * @param handlerName 处理事件 例如传递微信支付参数或支付宝支付参数时使用
     * @param data        要处理的数据 通常是JSON形式的数据
     * @param callbackId  用于回调的唯一id
     */
    @JavascriptInterface
    public void send(String handlerName, String data, final String callbackId) {
        // @JavascriptInterface methods run on a WebView background thread rather than the UI
        // thread, which is why the reply at the end is posted to the view.
        Log.d("JavaScriptBridge", "send: cmd=" + handlerName + ", data=" + data + ", callbackId=" + callbackId);
        JSONObject objData = null;
        JSONObject retData = new JSONObject();
        try {
            // If data is not valid JSON, objData stays null and the error code is written to
            // retData, but the switch still runs: closeWindow then overwrites it with success, and
            // an unknown command overwrites it with its own error.
            objData = new JSONObject(data);
        } catch (Exception e) {
            try {
                retData.put("code", ERROR_CODE_GENERIC);
                retData.put("message", "Invalid JSON data: " + e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        try {
            switch (handlerName) {
                case "showToast":
                    if (null != objData) {
                        // 获取title
                        String title = objData.optString("title");
                        showToast(title);
                        retData.put("code", SUCCESS_CODE);
                        retData.put("message", "ok");
                    }
                    break;
                case "closeWindow":
                    closeWindow();
                    retData.put("code", SUCCESS_CODE);
                    retData.put("message", "ok");
                    break;
                // This case sets no code, so its reply holds only handlerName, plus the parse
                // error if data was not JSON.
                case "payStatusChange":
                    Log.d("payStatusChange", "jsonObject: " + objData);
                    if (null != objData) {
                        // 获取状态
                        String status = objData.optString("status");
                        payStatusChange(status);
                    }
                    break;
                case "payForWechat":
                    if (null != objData) {
                        // 获取支付类型
                        String type = objData.optString("type");
                        String payInfoData = objData.optString("payInfo");
                        try {
                            // The return skips the shared reply at the end, since the WeChat route
                            // sends its own reply.
                            payForWechat(type, payInfoData, callbackId);
                            return;
                        } catch (Exception e) {
                            retData.put("code", ERROR_CODE_GENERIC);
                            retData.put("message", "payForWechat error: " + e.getMessage());
                        }
                    }
                    break;
                case "payForAlipay":
                    if (null != objData) {
                        // 获取订单信息
                        String orderInfo = objData.optString("orderInfo");
                        String url = objData.optString("url");
                        String type = objData.optString("type");
                        try {
                            // An unknown type or a URL that does not start with "http" throws
                            // IllegalArgumentException here, so type "X" is answered with
                            // "payForAlipay error: Unsupported type: X".
                            payForAlipay(type, orderInfo, url, callbackId);
                            return;
                        } catch (Exception e) {
                            retData.put("code", ERROR_CODE_GENERIC);
                            retData.put("message", "payForAlipay error: " + e.getMessage());
                        }
                    }
                    break;
                case "payForMSEPay":
                    if (null != objData) {
                        // 获取订单信息
                        String url = objData.optString("url");
                        try {
                            // A missing "url" field gives optString's empty string, which fails
                            // the http prefix check and ends up here as an error reply.
                            payForMSEPay(url, callbackId);
                            return;
                        } catch (Exception e) {
                            retData.put("code", ERROR_CODE_GENERIC);
                            retData.put("message", "payForMSEPay error: " + e.getMessage());
                        }
                    }
                    break;

                default:
                    retData.put("code", ERROR_CODE_GENERIC);
                    retData.put("message", "Unsupported command: " + handlerName);
                    break;
            }
            // Every reply that reaches this point carries the command name, the error replies
            // included.
            retData.put("handlerName", handlerName);
        } catch (JSONException e) {
            try {
                retData.put("code", ERROR_CODE_GENERIC);
                retData.put("message", "JSON error: " + e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        // Both arguments are quoted as JS string literals, so the page receives the JSON as a
        // string it must parse; loadUrl is posted because it has to run on the view's UI thread.
        final String js = String.format("javascript: window.JavaScriptBridge.onReceive(%1$s, %2$s);",
                toJsStringLiteral(callbackId), toJsStringLiteral(retData.toString()));

        // 发送回调数据
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(js);
            }
        });
    }

    /**
     * @param handlerName 要处理的命令
     */
    @JavascriptInterface
    public boolean hasHandler(String handlerName) {
        // Kept in step with the switch cases in send, so the page can check whether a command
        // exists before calling it.
        List<String> handlers = Arrays.asList(
                "showToast",
                "closeWindow",
                "payStatusChange",
                "payForWechat",
                "payForAlipay",
                "payForMSEPay"
        );
        // 检查传入的命令是否在上述列表中
        return handlers.contains(handlerName);
    }

    /**
     * 显示Toast
     */
    private void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 关闭当前窗口
     */
    private void closeWindow() {
        ((Activity) mContext).finish();
    }

    /**
     * MSEPay支付
     */
    private void payForMSEPay(String url, final String callbackId) {
        Log.d("payForMSEPay", "url: " + url);
        // Any value starting with "http" passes, including "https", and the empty string is
        // rejected.
        if (!url.startsWith("http") && !url.startsWith("https")) {
            throw new IllegalArgumentException("Invalid url: " + url);
        }

        // Only the pay_status values SUCCEEDED and FAILED produce a reply here; any other status
        // sends nothing after the 999 reply.
        MSEPayManager.getInstance().startPay(url, new MSEPayCallback() {
            @Override
            public void onReceiveResult(int retCode, HashMap<String, Object> result) {
                Log.d("payForMSEPay", "onReceiveResult: retCode=" + retCode + ", result=" + result);
                // Assumes the SDK result map holds a pay_status entry.
                String payStatus = result.get("pay_status").toString();
                Log.d("payForMSEPay", "payStatus: " + payStatus);

                JSONObject data = new JSONObject();
                if ("SUCCEEDED".equals(payStatus)) {
                    // 处理支付结果
                    try {
                        data.put("code", SUCCESS_CODE);
                        data.put("message", "ok");
                        sendToJS(callbackId, data.toString());
                    } catch (JSONException e) {
                        // If JSON building fails, the reply is the bare exception message rather
                        // than JSON.
                        sendToJS(callbackId, e.getMessage());
                    }
                } else if ("FAILED".equals(payStatus)) {
                    // 处理支付结果
                    try {
                        data.put("code", ERROR_CODE_GENERIC);
                        data.put("message", "payForMSEPay error: " + result.get("pay_status"));
                        sendToJS(callbackId, data.toString());
                    } catch (JSONException e) {
                        sendToJS(callbackId, e.getMessage());
                    }
                }
            }
        });

        // 返回等待支付状态
        JSONObject data = new JSONObject();
        // Sent as soon as startPay returns, so the page gets 999 and later the final result under
        // the same callbackId.
        try {
            data.put("code", 999);
            data.put("message", "waiting for pay");
            Log.d("payForMSEPay 999", "data: " + data.toString());
            sendToJS(callbackId, data.toString());
        } catch (JSONException e) {
            sendToJS(callbackId, e.getMessage());
        }


    }

    /**
     * 微信支付
     */
    private void payForWechat(String type, String payInfo, String callbackId) {

        Log.d("payForWechat", "type: " + type);
        Log.d("payForWechat", "payInfo: " + payInfo);

        // Only APPJUMPTOMINI is handled; any other type is answered at once with -1, because send
        // has already returned without replying.
        if ("APPJUMPTOMINI".equals(type)) {
            payForWechatJumpToMini(payInfo, callbackId);
        } else {
            JSONObject data = new JSONObject();
            try {
                data.put("code", ERROR_CODE_GENERIC);
                data.put("message", "Unsupported type: " + type);
                sendToJS(callbackId, data.toString());
            } catch (JSONException e) {
                sendToJS(callbackId, e.getMessage());
            }
        }
    }

    /**
     * 微信支付小程序支付跳转到微信支付小程序
     */
    private void payForWechatJumpToMini(String payInfo, String callbackId) {
        Log.d("payForWechatJumpToMini", "payInfo: " + payInfo);
        JSONObject payInfoJson = null;
        try {
            // payInfo can be a nested object or a JSON string, because optString turns an object
            // into its JSON text; for example {"userName":"u","path":"p"} launches mini program u
            // at path p.
            payInfoJson = new JSONObject(payInfo);
            String WxMiniUserName = payInfoJson.optString("userName");
            String WxMiniPath = payInfoJson.optString("path");

            // 微信小程序支付
            WeChatSDKManager weChatSDKManager = WeChatSDKManager.getInstance();
            // The sendReq result is not checked, and the 999 reply follows either way; this bridge
            // never receives the final payment result from WeChat.
            weChatSDKManager.launchMiniProgram(WxMiniUserName, WxMiniPath);

            // 返回等待支付状态
            JSONObject data = new JSONObject();
            try {
                data.put("code", 999);
                data.put("message", "jump to miniprogram waiting for pay");
                Log.d("payForWechatJumpToMini 999", "data: " + data.toString());
                sendToJS(callbackId, data.toString());
            } catch (JSONException e) {
                sendToJS(callbackId, e.getMessage());
            }
        } catch (JSONException e) {
            JSONObject data = new JSONObject();
            try {
                data.put("code", ERROR_CODE_GENERIC);
                data.put("message", "payForWechatJumpToMini error: " + e.getMessage());
                sendToJS(callbackId, data.toString());
            } catch (JSONException e1) {
                sendToJS(callbackId, e1.getMessage());
            }
        }

    }

    /**
     * 支付宝支付
     */
    private void payForAlipay(String type, final String orderInfo, String url, final String callbackId) {
        if ("APPSDK".equals(type)) {
            payForAlipaySDK(orderInfo, callbackId);
        } else if ("JUMPURL".equals(type)) {
            Log.d("payForAlipay", "url: " + url);
            // 唤起支付宝中间页
            payForAlipayJumpUrl(url, callbackId);
        } else {
            throw new IllegalArgumentException("Unsupported type: " + type);
        }
    }

    /**
     * 通过支付宝SDK支付
     */
    private void payForAlipaySDK(final String orderInfo, final String callbackId) {
        // payV2 blocks until the Alipay flow ends, so it runs on a new thread, and the reply is
        // built back on the UI thread.
        Runnable payRunnable = () -> {
            PayTask alipay = new PayTask((Activity) mContext);
            Map<String, String> result = alipay.payV2(orderInfo, true);
            // 在UI线程中处理支付结果
            ((Activity) mContext).runOnUiThread(() -> {
                // 支付结果
                String status = result.get("resultStatus");
                Log.d("payForAlipay", "status: " + status);
                // 9000 is Alipay's success status, but both branches send the same reply shape.
                if ("9000".equals(status)) {
                } else {
                    // 处理支付失败情况
                    Log.d("payForAlipayFail", "status: " + status);
                }

                // 返回支付结果
                JSONObject data = new JSONObject();
                try {
                    // Here "code" is the SDK's status string, for example "9000", not the numeric
                    // 0 or -1 used elsewhere.
                    data.put("code", status);
                    data.put("message", result.get("result"));
                    sendToJS(callbackId, data.toString());
                } catch (JSONException e) {
                    sendToJS(callbackId, e.getMessage());
                }
            });
        };

        // 在子线程中启动支付操作
        new Thread(payRunnable).start();
    }

    /**
     * 支付宝支付中间页唤起支付宝
     */
    private void payForAlipayJumpUrl(final String url, final String callbackId) {
        if (!url.startsWith("http") && !url.startsWith("https")) {
            throw new IllegalArgumentException("Invalid url: " + url);
        }
        Log.d("payForAlipayJumpUrl", "url: " + url);
        // 构造PayTask 对象
        PayTask task = new PayTask((Activity) mContext);
        // The page URL is URI-encoded and appended as the qrcode value when Alipay is opened
        // through its scheme.
        String first = "alipays://platformapi/startapp?saId=10000007&qrcode=";
        // The returned flag tells whether the Alipay SDK took the URL over; if it did, the outcome
        // arrives later in onPayResult.
        boolean isIntercepted = task.payInterceptorWithUrl(url, true, new H5PayCallback() {
            @Override
            public void onPayResult(final H5PayResultModel result) {
                String resultCode = result.getResultCode();
                Log.d("payForAlipayJumpUrl", "resultCode: " + resultCode);
                // Besides the JS reply, the listener gets "SUCCESS" for 9000 and "PAY_FAIL" for
                // any other code.
                if ("9000".equals(resultCode)) {
                    // 此支付为成功
                    mListener.onReceiveValue("SUCCESS");
                } else {
                    // 此支付为失败
                    Log.d("payForAlipayJumpUrl", "resultCode: " + resultCode);
                    mListener.onReceiveValue("PAY_FAIL");
                }

                // 返回支付结果
                JSONObject data = new JSONObject();
                try {
                    data.put("code", resultCode);
                    // The SDK's return URL is sent back as the message.
                    data.put("message", result.getReturnUrl());
                    sendToJS(callbackId, data.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // If the SDK did not take the URL, Alipay is opened through its scheme and only the 999
        // pending reply reaches the page from this route.
        if (!isIntercepted) {
            // Uri.encode escapes reserved characters, so a fragment like p?x=1 becomes p%3Fx%3D1
            // inside the qrcode value.
            String urlFinal = first + Uri.encode(url);
            Log.d("payForAlipayJumpUrl", "urlFinal: " + urlFinal);
            // 在UI线程中打开链接
            ((Activity) mContext).runOnUiThread(() -> {
                // 通过支付宝scheme打开支付链接
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlFinal));
                // NEW_TASK lets the context start the external Alipay activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            });

            // 返回等待支付状态
            JSONObject data = new JSONObject();
            try {
                data.put("code", 999);
                data.put("message", "waiting for pay");
                Log.d("payForAlipayJumpUrl 999", "data: " + data.toString());
                sendToJS(callbackId, data.toString());
            } catch (JSONException e) {
                sendToJS(callbackId, e.getMessage());
            }
        }
    }


    /**
     * Forwards the page's status string unchanged, so whatever the page sends reaches the
     * activity's callback.
     */
    private void payStatusChange(String status) {
        Log.d("payStatusChange", "status: " + status);
        mListener.onReceiveValue(status);
    }

    /**
     * 将字符串转为JS字符串字面量（javascript: URL中的%也转义）
     */
    private static String toJsStringLiteral(String value) {
        return JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025");
    }


    /**
     * Public so that callers can push further replies to a callbackId; the format matches the
     * reply at the end of send.
     */
    public void sendToJS(String callbackId, String data) {
        final String js = String.format("javascript: window.JavaScriptBridge.onReceive(%1$s, %2$s);",
                toJsStringLiteral(callbackId), toJsStringLiteral(data));

        // 发送回调数据
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(js);
            }
        });
    }
}
