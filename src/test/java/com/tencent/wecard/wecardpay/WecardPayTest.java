/*
 * Tests the WecardPay payment screen under Robolectric along the path a caller app takes: init
 * registers with WeChat, openPayment starts the screen by Intent, and open() builds the activity
 * from that Intent and picks up its WebView and JavaScriptBridge. Commands go in through
 * bridge.send, and their answers come back as javascript: URLs that the bridge loads on the main
 * looper, so replies() must run the looper before any answer can be read. WeChat and Alipay
 * hand-offs are checked as the Intents that the shadowed Application recorded, and MSEPay answers
 * come from the stub factory.
 */
package com.tencent.wecard.wecardpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.tencent.msepay.sdk.openapi.MSEPayAPIFactory;
import com.tencent.wecard.wecardpay.manager.MSEPayManager;
import com.tencent.wecard.wecardpay.manager.WeChatSDKManager;
import com.tencent.wecard.wecardpay.webview.JavaScriptBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WecardPayTest {
    /**
     * Every status the openPayment callback receives, in order of arrival.
     */
    private final List<String> statuses = new ArrayList<>();
    private Application app;
    private ActivityController<WecardPay> screen;
    private ShadowWebView webView;
    private JavaScriptBridge bridge;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        WecardPay.init(app, "wx_app");
        // The stub's answer is static and persists across tests, and msePayAnswersWaitingThenPaid
        // changes it, so each test starts again from FAILED.
        MSEPayAPIFactory.answerForTest("FAILED");
    }

    /** Opens the screen as a caller app does, from the Intent that openPayment sent. */
    private void open(HashMap<String, Object> params) {
        WecardPay.openPayment(app, params, statuses::add);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // setup() runs create, start and resume, so the page has been loaded and the bridge
        // attached by the time the lookups below run.
        screen = Robolectric.buildActivity(WecardPay.class, intent).setup();
        WebView view = screen.get().findViewById(R.id.wv_view);
        webView = shadowOf(view);
        bridge = (JavaScriptBridge) webView.getJavascriptInterface("JavaScriptBridge");
    }

    private void open() {
        open(new HashMap<>());
    }

    /** Runs the main looper task by task and gives the data of each reply the bridge loaded. */
    private List<JSONObject> replies() throws Exception {
        List<JSONObject> replies = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String last = webView.getLastLoadedUrl();
        while (!looper.isIdle()) {
            looper.runOneTask();
            String url = webView.getLastLoadedUrl();
            if (url != last && url.startsWith("javascript: window.JavaScriptBridge.onReceive(")) {
                JSONArray args = new JSONArray("[" + url.substring(url.indexOf('(') + 1, url.lastIndexOf(')')) + "]");
                replies.add(new JSONObject(args.getString(1)));
            }
            last = url;
        }
        return replies;
    }

    /**
     * Gives the last reply only, and throws if the looper produced none.
     */
    private JSONObject reply() throws Exception {
        List<JSONObject> replies = replies();
        return replies.get(replies.size() - 1);
    }

    /**
     * Consumes the next started activity, so each call checks a different Intent. The
     * registeredAppId extra is set by the stub's registerApp, so a match proves init registered
     * "wx_app".
     */
    private Intent sentToWeChat() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getPackage());
        assertEquals("wx_app", intent.getStringExtra("registeredAppId"));
        return intent;
    }

    private static boolean loggedError(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.type == Log.ERROR);
    }

    @Test
    public void initRegistersWithWeChatAndListensForItsRefresh() {
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")));
        // The started Intent is what shows that init registered with WeChat, because the stub's
        // sendReq sends nothing before registerApp has run.
        WeChatSDKManager.getInstance().launchMiniProgram("gh_x", "");
        sentToWeChat();
    }

    @Test
    public void openPaymentLoadsThePageWithTheParams() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("order id", "a&b=1");
        params.put("coupon", null);
        open(params);
        // The space becomes '+', and '&' and '=' are percent-encoded, so they cannot split the
        // query; the null coupon value becomes an empty value.
        assertEquals("file:///android_asset/index.html?coupon=&order+id=a%26b%3D1", webView.getLastLoadedUrl());
        WebSettings settings = screen.get().<WebView>findViewById(R.id.wv_view).getSettings();
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        try (InputStream page = screen.get().getAssets().open("index.html")) {
            // The bundled page must define the onReceive function that every reply URL calls.
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("JavaScriptBridge.onReceive"));
        }
    }

    @Test
    public void openPaymentWithEmptyParamsLoadsThePageWithEmptyQuery() {
        open();
        // The '?' is present even when there are no parameters.
        assertEquals("file:///android_asset/index.html?", webView.getLastLoadedUrl());
    }

    @Test
    public void showToast() throws Exception {
        open();
        bridge.send("showToast", "{\"title\":\"Paid\"}", "1");
        JSONObject reply = reply();
        assertEquals("Paid", ShadowToast.getTextOfLatestToast());
        assertEquals(0, reply.getInt("code"));
        assertEquals("ok", reply.getString("message"));
    }

    @Test
    public void closeWindow() throws Exception {
        open();
        bridge.send("closeWindow", "{}", "1");
        assertEquals(0, reply().getInt("code"));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void payStatusChangeReachesTheCaller() throws Exception {
        open();
        bridge.send("payStatusChange", "{\"status\":\"SUCCESS\"}", "1");
        // replies() is called here only to run the queued main-looper tasks before the status is
        // checked.
        replies();
        assertEquals(List.of("SUCCESS"), statuses);
    }

    @Test
    public void wechatMiniProgramPay() throws Exception {
        open();
        // payInfo is a JSON string nested inside the JSON data, hence the double escaping: its
        // value is {"userName":"gh_x","path":"pages/pay"}.
        bridge.send("payForWechat", "{\"type\":\"APPJUMPTOMINI\",\"payInfo\":\"{\\\"userName\\\":\\\"gh_x\\\",\\\"path\\\":\\\"pages/pay\\\"}\"}", "1");
        Intent intent = sentToWeChat();
        assertEquals("gh_x", intent.getStringExtra("userName"));
        assertEquals("pages/pay", intent.getStringExtra("path"));
        // 999 is the same code that msePayAnswersWaitingThenPaid reads as the first, waiting,
        // answer after a hand-off.
        assertEquals(999, reply().getInt("code"));
    }

    @Test
    public void wechatErrors() throws Exception {
        open();
        bridge.send("payForWechat", "{\"type\":\"APPPAY\",\"payInfo\":\"{}\"}", "1");
        JSONObject reply = reply();
        assertEquals(-1, reply.getInt("code"));
        assertTrue(reply.getString("message").startsWith("Unsupported type"));

        // A payInfo that is not JSON must fail before anything is sent to WeChat, which the null
        // next activity checks.
        bridge.send("payForWechat", "{\"type\":\"APPJUMPTOMINI\",\"payInfo\":\"not json\"}", "2");
        assertEquals(-1, reply().getInt("code"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void alipaySdkPay() throws Exception {
        open();
        bridge.send("payForAlipay", "{\"type\":\"APPSDK\",\"orderInfo\":\"app_id=1&biz_content=x\"}", "1");
        List<JSONObject> replies = new ArrayList<>();
        // Polls up to 200 times with 50 ms sleeps, about 10 seconds, draining the looper each
        // time, because a single replies() call can return empty if the answer has not been posted
        // yet.
        for (int i = 0; i < 200 && replies.isEmpty(); i++) {
            Thread.sleep(50);
            replies = replies();
        }
        // Robolectric's paused clock: the SDK answers at once without going out
        assertEquals("5000", replies.get(0).getString("code"));
        assertTrue(replies.get(0).has("message"));
    }

    @Test
    public void alipayUrlNotInterceptedOpensAlipay() throws Exception {
        open();
        bridge.send("payForAlipay", "{\"type\":\"JUMPURL\",\"url\":\"https://example.com/pay?id=1&b=2\"}", "1");
        assertEquals(999, reply().getInt("code"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        Uri alipay = intent.getData();
        assertEquals("alipays://platformapi/startapp", alipay.getScheme() + "://" + alipay.getHost() + alipay.getPath());
        assertEquals("10000007", alipay.getQueryParameter("saId"));
        // The '&' in the page URL survives as part of the single qrcode parameter, rather than
        // being split off as a separate parameter of the Alipay link.
        assertEquals("https://example.com/pay?id=1&b=2", alipay.getQueryParameter("qrcode"));
    }

    @Test
    public void alipayUrlThatIsNotHttpIsRefused() throws Exception {
        open();
        bridge.send("payForAlipay", "{\"type\":\"JUMPURL\",\"url\":\"ftp://example.com\"}", "1");
        assertEquals(-1, reply().getInt("code"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void msePayAnswersWaitingThenPaid() throws Exception {
        // With SUCCEEDED the stub answers retCode 0, so the replies run from 999 first to 0 last.
        MSEPayAPIFactory.answerForTest("SUCCEEDED");
        open();
        bridge.send("payForMSEPay", "{\"url\":\"https://pay.example.com/1\"}", "1");
        List<JSONObject> replies = replies();
        assertEquals(999, replies.get(0).getInt("code"));
        assertEquals(0, replies.get(replies.size() - 1).getInt("code"));
    }

    @Test
    public void msePayFailedAndBeforeInit() throws Exception {
        open();
        bridge.send("payForMSEPay", "{\"url\":\"https://pay.example.com/1\"}", "1");
        JSONObject reply = reply();
        assertEquals(-1, reply.getInt("code"));
        assertEquals("payForMSEPay error: FAILED", reply.getString("message"));

        // Clears MSEPayManager's static field by reflection to act as if the manager had never
        // been set up. The field name must match, or getDeclaredField throws.
        Field singleton = MSEPayManager.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        bridge.send("payForMSEPay", "{\"url\":\"https://pay.example.com/1\"}", "2");
        // Before init, the only replies allowed are waiting ones; optInt treats a reply with no
        // code as 999.
        for (JSONObject waitingOnly : replies()) {
            assertEquals(999, waitingOnly.optInt("code", 999));
        }
        assertTrue(loggedError("MSEPayManager"));
    }

    @Test
    public void hasHandlerForEachCommandThatSendHandles() {
        open();
        for (String name : new String[]{"showToast", "closeWindow", "payStatusChange", "payForWechat", "payForAlipay", "payForMSEPay"}) {
            // The name is passed as the assertion message, so a failure shows which command has no
            // handler.
            assertTrue(name, bridge.hasHandler(name));
        }
        assertFalse(bridge.hasHandler("share"));
    }

    @Test
    public void badCommands() throws Exception {
        open();
        bridge.send("share", "{}", "1");
        JSONObject reply = reply();
        assertEquals(-1, reply.getInt("code"));
        assertEquals("Unsupported command: share", reply.getString("message"));

        bridge.send("showToast", "not json", "2");
        reply = reply();
        assertEquals(-1, reply.getInt("code"));
        assertTrue(reply.getString("message").startsWith("Invalid JSON data"));
    }

    @Test
    public void appLinksGoToTheSystem() {
        open();
        // A false return lets the WebView load the bundled page itself, while the https and weixin
        // links below are handed to the system as ACTION_VIEW Intents and return true.
        assertFalse(webView.getWebViewClient().shouldOverrideUrlLoading(null, "file:///android_asset/index.html"));
        for (String url : new String[]{"https://example.com", "weixin://wxpay/x"}) {
            assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(null, url));
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }

        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // matches. The link must still be reported as handled, with nothing started and an error
        // logged under WebViewProxy.
        shadowOf(app).checkActivities(true);
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(null, "alipays://x"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(loggedError("WebViewProxy"));
    }

    @Test
    public void wechatAppPay() {
        // packageValue is not an argument here: the manager sets it to "Sign=WXPay", and appId
        // comes from init.
        WeChatSDKManager.getInstance().payForWechat("p1", "wx_prepay", "n1", "1700000000", "s1");
        Intent intent = sentToWeChat();
        assertEquals("wx_app", intent.getStringExtra("appId"));
        assertEquals("p1", intent.getStringExtra("partnerId"));
        assertEquals("wx_prepay", intent.getStringExtra("prepayId"));
        assertEquals("Sign=WXPay", intent.getStringExtra("packageValue"));
        assertEquals("n1", intent.getStringExtra("nonceStr"));
        assertEquals("1700000000", intent.getStringExtra("timeStamp"));
        assertEquals("s1", intent.getStringExtra("sign"));
    }

    @Test
    public void leavingTheScreenDestroysTheWebView() {
        open();
        // destroy() runs the activity's onDestroy, which must destroy the WebView.
        screen.destroy();
        assertTrue(webView.wasDestroyCalled());
    }
}
