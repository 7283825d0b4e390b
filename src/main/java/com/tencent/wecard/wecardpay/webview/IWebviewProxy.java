/*
 * Abstracts the two WebView operations the payment activity uses: loading a URL and getting the
 * view.
 */
package com.tencent.wecard.wecardpay.webview;

import android.webkit.WebView;

public interface IWebviewProxy {
    void loadUrl(String url);

    WebView getWebView();
}
