/*
 * Runs one payment by hand under Robolectric, with inputs taken from system properties. It turns
 * the params property into a map, calls init and then openPayment, and builds the WecardPay screen
 * from the Intent that openPayment started. It then sends one command through the JavaScriptBridge
 * that the WebView exposes, and drains the main looper, printing each new URL the WebView loads as
 * a reply.
 */
package com.tencent.wecard.wecardpay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.tencent.wecard.wecardpay.webview.JavaScriptBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;

/**
 * The part of a caller app, with Robolectric as the Android host; not part of the test run.
 * Run: mvn test -Dtest=PaymentExample -Dparams='orderId=42&amount=9.90' -Dcommand=showToast -Ddata='{"title":"Hi"}'
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        HashMap<String, Object> params = new HashMap<>();
        // Each pair is split only at its first '=', so "note=a=b" gives key note with value "a=b",
        // and a pair with no '=', such as "flag", gets the value "".
        for (String pair : System.getProperty("params", "orderId=42&amount=9.90").split("&")) {
            String[] keyValue = pair.split("=", 2);
            // Empty pairs are skipped, as from "a=1&&b=2" or an empty params property, where split
            // returns one empty string.
            if (!pair.isEmpty()) {
                params.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
        }

        WecardPay.init(app, "wx_example_app");
        WecardPay.openPayment(app, params, status -> System.out.println("callback status: " + status));

        // Android starts the screen from the Intent that openPayment sent
        Intent intent = shadowOf(app).getNextStartedActivity();
        WecardPay screen = Robolectric.buildActivity(WecardPay.class, intent).setup().get();
        ShadowWebView webView = shadowOf((WebView) screen.findViewById(R.id.wv_view));
        System.out.println("loaded: " + webView.getLastLoadedUrl());

        // the page's JavaScript hands the bridge one command
        JavaScriptBridge bridge = (JavaScriptBridge) webView.getJavascriptInterface("JavaScriptBridge");
        bridge.send(System.getProperty("command", "showToast"), System.getProperty("data", "{\"title\":\"Hello\"}"), "1");
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String last = webView.getLastLoadedUrl();
        // The bridge answers by posting to the main looper, so replies appear only while tasks
        // run. Only a change of the loaded URL is printed, so a reply that loads exactly the
        // previous URL again is not shown.
        while (!looper.isIdle()) {
            looper.runOneTask();
            if (!webView.getLastLoadedUrl().equals(last)) {
                last = webView.getLastLoadedUrl();
                System.out.println("reply: " + last);
            }
        }
    }
}
