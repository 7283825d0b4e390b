/*
 * Shows a bundled HTML payment page in a full-screen activity and passes the caller's parameters
 * to it as a URL query string. Call init first so the WeChat and MSEPay managers are registered
 * with the app id. openPayment stores the caller's callback in a static field and starts the
 * activity with the parameter map as an intent extra. onCreate encodes that map into a query
 * string, builds a WebviewProxy whose bridge listener forwards status strings to the stored
 * callback, and loads the asset page. Because the callback is static, every instance shares it and
 * each openPayment call replaces it.
 */
package com.tencent.wecard.wecardpay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.wecard.wecardpay.manager.MSEPayManager;
import com.tencent.wecard.wecardpay.manager.WeChatSDKManager;
import com.tencent.wecard.wecardpay.webview.WebviewProxy;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class WecardPay extends AppCompatActivity {
    private static final String TAG = "WecardPay: ";
    private static final String KEY_PARAMS = "pay_params";
    private static final String HTML_URL = "file:///android_asset/index.html";
    private WebviewProxy webviewProxy;
    private String queryParams;
    /**
     * Shared by all instances; the most recent openPayment call sets it, and when it is null the
     * status strings from the page are only logged.
     */
    private static PayStatusChangeCallback payStatusChangeCallback = null;

    /**
     * Both managers receive the same app id, so a single call prepares both the WeChat
     * mini-program route and the MSEPay route used by the page.
     */
    public static void init(Context context, String appId) {
        // 初始化微信SDK
        WeChatSDKManager.getInstance().regToWx(context, appId);
        // 初始化MSEPay
        MSEPayManager.getInstance().init(context, appId);
    }

    /**
     * The map is a HashMap, which is Serializable, so it can travel as an intent extra;
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the activity.
     */
    public static void openPayment(Context context, HashMap<String, Object> params, PayStatusChangeCallback callback) {
        try {
            payStatusChangeCallback = callback;
            // 跳转到当前页面
            Intent intent = new Intent();
            intent.putExtra(KEY_PARAMS, params);
            intent.setClass(context, WecardPay.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        }catch (Exception e){
            // A failed start is only printed, and the callback stays stored anyway.
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wecardpay);
        // Java platforms always support UTF-8, so the encoding exception is not expected here.
        try {
            // 拼接url参数
            buildQueryParams();
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, "buildQueryParams error: " + e.getMessage());
        }

        WebView webView = findViewById(R.id.wv_view);
        // The listener reads the static callback each time a value arrives, so a callback set by a
        // later openPayment call receives values from this page.
        webviewProxy = new WebviewProxy(this, webView, new WebviewProxy.JavaScriptBridgeListener() {
            @Override
            public void onReceiveValue(String value) {
                Log.d(TAG, "JavaScriptBridgeListener onReceiveValue: " + value);
                if(payStatusChangeCallback != null) {
                    payStatusChangeCallback.onPayStatusChange(value);
                }
            }
        });
        // 加载支付页面
        String loadUrl = HTML_URL + "?" + queryParams;
        Log.d(TAG, "urlWithParams: " + loadUrl);
        webviewProxy.loadUrl(loadUrl);
    }

    /**
     * 拼接url参数
     */
    private void buildQueryParams() throws UnsupportedEncodingException {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        // The cast relies on openPayment having stored a HashMap under KEY_PARAMS.
        HashMap<String, Object> params = (HashMap<String, Object>) intent.getSerializableExtra(KEY_PARAMS);
        if (params != null && params.size() > 0) {
            StringBuilder builder = new StringBuilder();
            // Pairs are joined with "&" and each key and value is encoded; a null value becomes an
            // empty string, so key k with null gives "k=".
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (builder.length() > 0) {
                    builder.append("&");
                }
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append("=")
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue().toString(), "UTF-8"));
            }
            queryParams = builder.toString();
        } else {
            Log.d(TAG, "获取数据为空");
            // With no parameters the loaded URL ends in a bare "?".
            queryParams = "";
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webviewProxy != null) {
            // Destroys the WebView when the activity goes away so that it releases its resources.
            webviewProxy.getWebView().destroy();
        }
    }

    /**
     * Receives the raw strings the bridge forwards, such as "SUCCESS" or "PAY_FAIL" from the
     * Alipay URL route, or any status the page sends with payStatusChange.
     */
    public interface PayStatusChangeCallback {
        void onPayStatusChange(String status);
    }
}
