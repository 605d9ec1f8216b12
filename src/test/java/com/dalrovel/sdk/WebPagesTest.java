package com.dalrovel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalrovel.sdk.ibridge.JXLSDKMgr;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import testsupport.Game;

/** Web pages, announcements, floating ball, agreement and age panels, web store (issue 6), as a game calls them. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /**
     * Every redirect URL must start with this; the method name follows "mobile.".
     */
    private static final String API = "http://127.0.0.1:18480/api/xl_api.php?appid=10001&method=mobile.";

    private static <T extends View> T view(Activity screen, String id) {
        // Returns null when the screen has no such view; the checks that a panel is gone rely on
        // that.
        return screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName()));
    }

    private static String loaded(Activity screen, String id) {
        WebView web = view(screen, id);
        return shadowOf(web).getLastLoadedUrl();
    }

    /** A guest logs in and enters world w3 with character c7; returns the login's token. */
    private static String playing(Game game) throws Exception {
        String login = AccountTest.guestLogin(game);
        JXLSDKMgr.OnCallGameStart("100001", "c7", "w3", "World 3");
        // The login JSON runs from the first '{' to just before the closing ')'.
        return new JSONObject(login.substring(login.indexOf('{'), login.length() - 1)).getString("token");
    }

    private static void assertRedir(String url, String target, String token) {
        assertTrue(url, url.startsWith(API + "redir&"));
        // Each argument is matched with its leading '&', so "aid=" cannot match inside a longer
        // name. Their order is not checked.
        for (String arg : new String[]{"target=" + target, "aid=100001", "sid=w3", "cid=c7", "token=" + token}) {
            assertTrue(url, url.contains("&" + arg));
        }
    }

    private static Map<String, String> lastRequest(Game game, String method) {
        // Waits for at least one such request, then takes the latest.
        Game.await(() -> game.server.requests().stream().anyMatch(r -> method.equals(r.get("method"))));
        return game.server.requests().stream().filter(r -> method.equals(r.get("method"))).reduce((a, b) -> b).get();
    }

    @Test
    public void webPageLoadsTheUrlAndObeysThePageCommands() throws Exception {
        Game game = Game.start();
        String token = playing(game);
        JXLSDKMgr.OpenWebView("http://127.0.0.1:18480/notice?id=4");
        XlWebViewActivity page = Game.screen(game.activity, XlWebViewActivity.class);
        WebView view = view(page, "x_WebView");
        assertEquals("http://127.0.0.1:18480/notice?id=4", shadowOf(view).getLastLoadedUrl());

        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "jsapi://abc/onEcho/a/b");
        assertEquals("javascript:try{onEcho('a/b/')}catch(error){console.error(error.message);}", shadowOf(view).getLastLoadedUrl());
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "jsapi://abc/onEcho/Tom's");
        // The quote is escaped so it stays inside the JavaScript string literal.
        assertEquals("javascript:try{onEcho('Tom\\'s/')}catch(error){console.error(error.message);}", shadowOf(view).getLastLoadedUrl());
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "jsapi://close");
        assertTrue(page.isFinishing());

        JXLSDKMgr.OpenWebView("event", "&lang=en");
        String url = loaded(Game.screen(game.activity, XlWebViewActivity.class), "x_WebView");
        assertRedir(url, "event", token);
        // The extra argument is appended to the end of the redirect URL unchanged.
        assertTrue(url, url.endsWith("&lang=en"));
        JXLSDKMgr.OnShowPayRuleView();
        assertRedir(loaded(Game.screen(game.activity, XlWebViewActivity.class), "x_WebView"), "payrule", token);
    }

    @Test
    public void announcementsShowEachPageThenReportTheGroup() {
        Game game = Game.start();
        game.server.addFoldPage("default", 1, "http://127.0.0.1:18480/news?n=1", 1, 1, 0, 1, 0);
        game.server.addFoldPage("default", 2, "http://127.0.0.1:18480/news?n=2", 1, 0, 1, 0, 1);
        game.server.addFoldPage("default", 3, "http://127.0.0.1:18480/news?n=4", 1, 1, 0, 1, 1);
        JXLSDKMgr.FirstView();
        Game.await(() -> shadowOf(game.activity).getNextStartedActivityForResult() != null);
        XlFirstViewActivity pages = Game.screen(game.activity, XlFirstViewActivity.class);
        String url = loaded(pages, "xl_fv_webview");
        // Platform, channel, account and device are appended after the page's own query.
        // account_id is empty before any login.
        assertTrue(url, url.startsWith("http://127.0.0.1:18480/news?n=1&platform=Android&channel=hk&account_id=&deviceid="));
        // Ticking the box moves on to the next page; the second run shows ticked pages do not come
        // back.
        Game.tap(pages, "xl_fv_checkedtextview");

        WebView view = view(pages, "xl_fv_webview");
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("http://127.0.0.1:18480/news?n=2&"));
        // The page links on to another one: the WebView has history, the bar gets its back button.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1:18480/news?n=3");
        assertEquals("http://127.0.0.1:18480/news?n=3", shadowOf(view).getLastLoadedUrl());
        // The history is pushed by hand so canGoBack holds when onPageFinished checks it.
        shadowOf(view).pushEntryToHistory("http://127.0.0.1:18480/news?n=2");
        shadowOf(view).pushEntryToHistory("http://127.0.0.1:18480/news?n=3");
        shadowOf(view).getWebViewClient().onPageFinished(view, "http://127.0.0.1:18480/news?n=3");
        assertEquals(View.VISIBLE, view(pages, "xl_fv_returnbtn2").getVisibility());
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "Update notes");
        assertEquals("Update notes", ((TextView) view(pages, "xl_fv_textview2")).getText());
        Game.tap(pages, "xl_fv_returnbtn2");
        // With history, the return button goes back once instead of closing the page.
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        Game.tap(pages, "xl_fv_closebtn2");
        // Closing page 2 moves on to the third page, whose URL is n=4.
        assertTrue(loaded(pages, "xl_fv_webview").startsWith("http://127.0.0.1:18480/news?n=4&"));
        Game.tap(pages, "xl_fv_checkedtextview");
        assertTrue(pages.isFinishing());
        // The finished screen's result must reach the game activity before FirstViewFinishCB is
        // called.
        game.forwardResult(pages, XlAccountAPI.FIRSTVIEW_REQUEST_CODE);
        assertEquals("[FirstViewFinishCB(default, 1)]", game.calls.toString());

        // Pages 1 and 3 were skipped for today: closing page 2 ends with its own group and reopen flag.
        JXLSDKMgr.FirstView();
        Game.await(() -> shadowOf(game.activity).getNextStartedActivityForResult() != null);
        pages = Game.screen(game.activity, XlFirstViewActivity.class);
        assertTrue(loaded(pages, "xl_fv_webview").startsWith("http://127.0.0.1:18480/news?n=2&"));
        Game.tap(pages, "xl_fv_closebtn2");
        game.forwardResult(pages, XlAccountAPI.FIRSTVIEW_REQUEST_CODE);
        assertEquals("FirstViewFinishCB(default, 1)", game.calls.get(game.calls.size() - 1));

        JXLSDKMgr.FirstViewPatched();
        // Only "default" has pages, and these groups' callbacks carry 0.
        assertEquals("FirstViewFinishCB(patched, 0)", game.awaitCall("FirstViewFinishCB(patched"));
        JXLSDKMgr.FirstViewLogined();
        assertEquals("FirstViewFinishCB(logined, 0)", game.awaitCall("FirstViewFinishCB(logined"));
    }

    /** A finger's tap: down then up, as the SDK's touch listeners read it. */
    private static void touch(View view) {
        // Both events sit at (1, 1); the SDK's listeners only act on a down followed by an up.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Game.idle();
    }

    @Test
    public void floatingBallOpensItsMenuPagesAndHides() throws Exception {
        Game game = Game.start();
        String token = playing(game);
        assertFalse(JXLSDKMgr.IsFloatingBallShow());
        JXLSDKMgr.ShowFloatingBall(1, 8);
        Game.idle();
        assertTrue(JXLSDKMgr.IsFloatingBallShow());
        View ball = XlFloatingBall.m_Inst.m_FloatBtn;
        View root = game.activity.findViewById(android.R.id.content);
        // The ball starts in the bottom-right corner, fully on screen.
        assertEquals(root.getMeasuredWidth() - ball.getWidth(), ball.getX(), 0);
        assertEquals(root.getMeasuredHeight() - ball.getHeight(), ball.getY(), 0);
        // Two seconds on, the ball docks half off the nearer edge, at the same height.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Integer half width: with a 100 px ball on a 480 px root, x moves from 380 to 430.
        assertEquals(root.getMeasuredWidth() - ball.getWidth() / 2, ball.getX(), 0);
        assertEquals(root.getMeasuredHeight() - ball.getHeight(), ball.getY(), 0);

        touch(ball);
        assertEquals(View.VISIBLE, XlFloatingBall.m_Inst.m_FloatballView.getVisibility());
        // The ball hides while its menu is open.
        assertEquals(View.INVISIBLE, ball.getVisibility());
        touch(view(game.activity, "x_floatball_news"));
        XlFloatWebViewActivity page = Game.screen(game.activity, XlFloatWebViewActivity.class);
        WebView web = view(page, "x_fw_webview");
        assertRedir(shadowOf(web).getLastLoadedUrl(), "news", token);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "News");
        assertEquals("News", ((TextView) view(page, "x_fw_title")).getText());
        // The page asks for a file; the user takes a photo, and the camera answers with an empty intent.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Capture";
        // Without a camera that resolves, the chooser would carry no capture intent to read below.
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The photo file is made in this directory, which must exist first.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        Uri[][] chosen = new Uri[1][];
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> chosen[0] = uris, null);
        Intent chooser = shadowOf(page).getNextStartedActivityForResult().intent;
        // The first initial intent is the capture intent; its EXTRA_OUTPUT is where the photo must
        // be.
        Uri photo = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(Paths.get(photo.getPath()), new byte[]{1});
        // The camera answers with an empty intent, so the chosen Uri must come from that output
        // path.
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertEquals("[file:" + photo.getPath() + "]", Arrays.toString(chosen[0]));
        touch(view(page, "x_fw_close"));
        assertTrue(page.isFinishing());

        touch(view(game.activity, "x_floatball_hide"));
        // Hiding only happens after the dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Game.idle();
        assertTrue(game.calls.contains("FloatBallHideCB()"));
        assertFalse(JXLSDKMgr.IsFloatingBallShow());
        // Shown twice, then removed, before a dock is due.
        JXLSDKMgr.ShowFloatingBall(1, 8);
        JXLSDKMgr.ShowFloatingBall(1, 8);
        JXLSDKMgr.ShowFloatingBall(2, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(JXLSDKMgr.IsFloatingBallShow());
    }

    @Test
    public void agreementNeedsBothBoxesThenEnablesPush() {
        Game game = Game.start();
        JXLSDKMgr.OnShowAgreeView();
        Game.idle();
        View ok = view(game.activity, "xl_av_ok");
        assertFalse(ok.isEnabled());
        Game.tap(game.activity, "xl_av_term");
        assertFalse(ok.isEnabled());
        Game.tap(game.activity, "xl_av_regulation");
        // OK is only enabled once both boxes are ticked.
        assertTrue(ok.isEnabled());
        Game.tap(game.activity, "xl_av_ok");
        assertEquals("[AgreeViewOKCB()]", game.calls.toString());
        // Agreeing also turns push on, and the toast starts with that string.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(game.activity.getString(game.activity.getResources().getIdentifier("x_agreeview_push_ok", "string", game.activity.getPackageName()))));
        assertEquals(null, view(game.activity, "xl_av_ok"));
    }

    @Test
    public void ageViewAsksTheAgeWhenTheLoginSaysSoThenPreparesTheOrder() throws Exception {
        Game game = Game.start();
        playing(game);
        JXLSDKMgr.OnShowAgeView("xlstore", "gem_300", "12");
        // With no age list for the account, the order is prepared with an empty ppv1 and no age
        // buttons show.
        assertTrue(game.awaitCall("AgeViewQuotaCB").startsWith("AgeViewQuotaCB({}, "));
        assertEquals("", lastRequest(game, "mobile.pay_prepare").get("ppv1"));
        assertEquals(null, view(game.activity, "xl_ac_agelv2_btn"));

        // The age list reaches the SDK through login, so the game restarts and logs in again.
        game.server.setAgeList("100001", "1");
        game.restart();
        JXLSDKMgr.OnAutoLogin();
        game.awaitCall("GetLoginDataCB");
        JXLSDKMgr.OnCallGameStart("100001", "c7", "w3", "World 3");
        JXLSDKMgr.OnShowAgeView("xlstore", "gem_300", "12");
        Game.idle();
        Game.tap(game.activity, "xl_ac_agelv2_btn");
        String quota = game.awaitCall("AgeViewQuotaCB");
        Map<String, String> prepare = lastRequest(game, "mobile.pay_prepare");
        for (String arg : new String[]{"ppv1=2", "payment=xlstore", "productId=gem_300", "level=12", "id=100001", "cid=c7", "sid=w3"}) {
            // Compares "name=value" strings so a failure names the field.
            assertEquals(arg, arg.substring(0, arg.indexOf('=') + 1) + prepare.get(arg.substring(0, arg.indexOf('='))));
        }
        // The order key is 20 word characters.
        assertTrue(quota, quota.matches("AgeViewQuotaCB\\(\\{\\}, \\w{20}\\)"));
        assertEquals(null, view(game.activity, "xl_ac_agelv2_btn"));
    }

    @Test
    public void webStorePurchaseIsReportedVerifiedRetriedAndFinished() throws Exception {
        Game game = Game.start();
        String token = playing(game);
        JXLSDKMgr.OnShowAgeView("xlstore", "gem_300", "12");
        String quota = game.awaitCall("AgeViewQuotaCB");
        // The key sits between "AgeViewQuotaCB({}, " and the closing ')'.
        String key = quota.substring("AgeViewQuotaCB({}, ".length(), quota.length() - 1);

        assertTrue(JXLSDKMgr.Web_OrderStart("Gems", "gem_300", "pl-1"));
        XlDepositActivity store = Game.screen(game.activity, XlDepositActivity.class);
        WebView web = view(store, "x_DepositWeb");
        String url = shadowOf(web).getLastLoadedUrl();
        assertRedir(url, "payment", token);
        // The store URL carries the age view's order key, and these parameters must come last in
        // this order.
        assertTrue(url, url.endsWith("&order_key=" + key + "&productid=gem_300&packagename=" + store.getPackageName() + "&payload=pl-1&productname=Gems"));
        String order = "{\"productid\":\"gem_300\",\"xlpay_orderid\":\"o-1\",\"order_key\":\"" + key + "\",\"payload\":\"pl-1\",\"receipt\":\"r-1\"}";
        ((XlDepositActivity.xgameJavaScriptInterface) shadowOf(web).getJavascriptInterface("xgame")).getOrderData(order);
        Game.idle();
        assertTrue(store.isFinishing());
        assertEquals("IAPPurchaseSuccessCB(" + order + ", pl-1)", game.calls.get(game.calls.size() - 1));

        JXLSDKMgr.Web_OrderVerify();
        Map<String, String> check = lastRequest(game, "mobile.pay_check");
        assertEquals("xlstore " + key + " o-1 pl-1 r-1", check.get("payment") + " " + check.get("order_key") + " " + check.get("orderId")
                + " " + check.get("payload") + " " + check.get("receipt-data"));
        // pay_check's answer is only logged, so the test waits for that log line.
        Game.await(() -> ShadowLog.getLogsForTag("JXLSDKMgr").stream().anyMatch(l -> l.msg.equals("{\"status\":\"1\",\"order_key\":\"" + key + "\"}")));

        game.calls.clear();
        // Retry replays the unfinished order to the game.
        JXLSDKMgr.Web_OrderRetry();
        assertEquals("IAPPurchaseSuccessCB(" + order + ", pl-1)", game.awaitCall("IAPPurchaseSuccessCB"));

        JXLSDKMgr.Web_OrderFinish("gem_300", "pl-1");
        assertEquals(key, lastRequest(game, "mobile.pay_success").get("orderkey"));
        game.calls.clear();
        // After finishing, retry gets an empty result and calls nothing in the game.
        JXLSDKMgr.Web_OrderRetry();
        Game.await(() -> ShadowLog.getLogsForTag("XlAccountAPI").stream().anyMatch(l -> l.msg.equals("OnWebPayRetry Result: {}")));
        assertTrue(game.calls.toString(), game.calls.isEmpty());
    }

    @Test
    public void webStoreErrorAndDepositStore() throws Exception {
        Game game = Game.start();
        playing(game);
        JXLSDKMgr.Web_OrderStart("Gems", "gem_300", "pl-2");
        XlDepositActivity store = Game.screen(game.activity, XlDepositActivity.class);
        WebView web = view(store, "x_DepositWeb");
        ((XlDepositActivity.xgameJavaScriptInterface) shadowOf(web).getJavascriptInterface("xgame")).getOrderError("{\"errmsg\":\"Card declined\"}");
        Game.idle();
        assertTrue(store.isFinishing());
        assertTrue(game.calls.contains("IAPPurchaseFailCB({\"errmsg\":\"Card declined\"})"));
        // The error's errmsg is shown in an alert, and the store closes.
        assertEquals("Card declined", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        JXLSDKMgr.OpenDeposit(42, 7);
        // %032x restores the leading zeros that BigInteger drops. The strings are hashed in this
        // order; OpenDeposit(42, 7) appears as cid=42 and sid=7.
        String sig = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(("m2" + "10001" + "100001" + "1" + "7" + "42" + "gv").getBytes())));
        assertEquals("http://store.example/store/game_select_in.php?appid=10001&aid=100001&sg=1&sid=7&cid=42&sig=" + sig,
                loaded(Game.screen(game.activity, XlDepositActivity.class), "x_DepositWeb"));
    }
}
