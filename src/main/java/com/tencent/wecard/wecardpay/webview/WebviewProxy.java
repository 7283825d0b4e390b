package com.tencent.wecard.wecardpay.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.wecard.wecardpay.BuildConfig;

public class WebviewProxy implements IWebviewProxy {
    private Context context;
    private WebView webView;
    private JavaScriptBridgeListener javaScriptBridgeListener;


    public WebviewProxy(Context context, WebView webView, JavaScriptBridgeListener javaScriptBridgeListener) {
        this.context = context;
        this.webView = webView;
        this.javaScriptBridgeListener = javaScriptBridgeListener;
        // Runs during construction, so the bridge exists before the activity's first loadUrl and
        // the page can find it on its first load.
        initWebView();
    }

    @Override
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    private void initWebView() {
        initWebSetting();
        webView.setWebViewClient(new MyWebViewClient());
    }

    private void initWebSetting() {
        // This name matches the window.JavaScriptBridge object that the bridge's replies call
        // onReceive on.
        webView.addJavascriptInterface(new JavaScriptBridge(context, webView, javaScriptBridgeListener), "JavaScriptBridge");

        // 设置ua
        WebSettings settings = webView.getSettings();
        String ua = settings.getUserAgentString();
        // Appends " wecardpay/1.0.0" to the default user agent, so the page or its server can
        // recognise this host.
        settings.setUserAgentString(ua + " wecardpay/" + "1.0.0");
        // 设置默认编码
        settings.setDefaultTextEncodingName("UTF-8");
        // 启用JavaScript和DOM存储
        settings.setJavaScriptEnabled(true);
        // DOM storage gives the page localStorage and sessionStorage.
        settings.setDomStorageEnabled(true);
        if (BuildConfig.DEBUG) {
            // Remote debugging of the page is turned on only in debug builds.
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        // 不允许file页面跨域访问
        settings.setAllowUniversalAccessFromFileURLs(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed content mode exists only from API 21 on, and here it blocks HTTP resources
            // inside HTTPS pages.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }

    class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            Log.d("WebViewProxy", "shouldOverrideUrlLoading: url = " + url);
            Uri uri = Uri.parse(url);

            // 只在WebView中加载本地支付页面，HTTP 和 HTTPS 等链接交给系统打开，不向外部页面暴露原生桥
            if (url.startsWith("file:///android_asset/")) {
                // The default returns false, so the WebView loads asset pages itself.
                return super.shouldOverrideUrlLoading(webView, url);
            }

            // 处理外部链接和自定义 URL 协议
            try {
                // Opening the link needs an activity context; in the shown use the context is the
                // activity.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
                return true; // 阻止默认处理
            } catch (ActivityNotFoundException e) {
                Log.e("WebViewProxy", "Activity to handle custom URL scheme not found: " + e.getMessage());
                // Returns true even when no app can open the link, so the WebView still does not
                // load it.
                return true;
            }
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            Log.d("WebViewProxy", "开始访问网页：" + System.currentTimeMillis());
            super.onPageStarted(webView, url, bitmap);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            Log.d("WebViewProxy", "访问网页结束：" + System.currentTimeMillis());
            // 获取当前页面的标题
            String title = webView.getTitle();
            // The title is only logged and never used.
            if (title != null && title.length() > 0) {
                Log.d("WebViewProxy", "onPageFinished: title = " + title);
            }

        }
    }

    public WebView getWebView() {
        return webView;
    }

    public interface JavaScriptBridgeListener {

        void onReceiveValue(String value);
    }
}
