package com.dalrovel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.widget.TextView;

import com.dalrovel.sdk.ibridge.JXLSDKMgr;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Opens the start screen and ticks the agreement, since fast login is refused without it.
     */
    static XlStartupActivity startScreen(Game game) {
        JXLSDKMgr.OnLogin();
        XlStartupActivity startup = Game.screen(game.activity, XlStartupActivity.class);
        Game.tap(startup, "x_startup_checkedTextView");
        return startup;
    }

    /** Taps OK on the SDK's message dialog, after checking it says the string resource named. */
    static void confirm(Activity screen, String message) {
        // The request's loading dialog is an AlertDialog too, with no message.
        Game.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !TextUtils.isEmpty(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // The string resource is looked up by name at run time, so no R class is needed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(screen.getResources().getIdentifier(message, "string", screen.getPackageName())),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Game.idle();
    }

    static String register(Game game, String name, String password) {
        XlStartupActivity startup = startScreen(game);
        Game.tap(startup, "x_reg");
        XlCreateActivity create = Game.screen(startup, XlCreateActivity.class);
        Game.type(create, "x_create_username", name);
        Game.type(create, "x_create_password", password);
        Game.type(create, "x_password_confirm", password);
        Game.tap(create, "x_CreateNewBtn");
        confirm(create, "x_create_ok");
        // The start screen's result is handed to the SDK as the game's activity would hand it on,
        // and only then is the login callback awaited.
        game.forwardResult(startup, XlAccountAPI.LOGIN_REQUEST_CODE);
        return game.awaitCall("GetLoginDataCB");
    }

    static String guestLogin(Game game) {
        XlStartupActivity startup = startScreen(game);
        Game.tap(startup, "x_fast_login");
        // Here the login callback is awaited before the result is forwarded; register does it the
        // other way round.
        String login = game.awaitCall("GetLoginDataCB");
        game.forwardResult(startup, XlAccountAPI.LOGIN_REQUEST_CODE);
        return login;
    }

    @Test
    public void fastLoginOnTheStartScreenNeedsTheAgreement() {
        Game game = Game.start();
        JXLSDKMgr.OnLogin();
        XlStartupActivity startup = Game.screen(game.activity, XlStartupActivity.class);
        Game.tap(startup, "x_fast_login");
        // Without the agreement only a dialog shows, and nothing reaches the server.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(game.server.requests().isEmpty());

        Game.tap(startup, "x_startup_checkedTextView");
        Game.tap(startup, "x_fast_login");
        String login = game.awaitCall("GetLoginDataCB");
        Map<String, String> guest = game.server.requests().get(0);
        assertEquals("mobile.create_account_quickly", guest.get("method"));
        // Each of these tests expects the first account of a game to be 100001.
        assertTrue(login, login.startsWith("GetLoginDataCB(100001, {\"token\":"));
        assertTrue(startup.isFinishing());
        // The login event is posted apart from the request, so it is awaited.
        Game.await(() -> game.server.events().stream().anyMatch(e -> e.optInt("eventID") == 6 && e.optString("remark").contains("fast")));
    }

    @Test
    public void registerChecksTheFormAndTheName() {
        Game game = Game.start();
        // The & and + in the password check that the form encoding reaches the server unchanged.
        assertTrue(register(game, "player01", "s&cret+01").startsWith("GetLoginDataCB(100001, "));
        assertEquals("player01 s&cret+01", game.server.requests().get(0).get("mid") + " " + game.server.requests().get(0).get("pwd"));

        JXLSDKMgr.OnLogout();
        XlStartupActivity startup = startScreen(game);
        Game.tap(startup, "x_reg");
        XlCreateActivity create = Game.screen(startup, XlCreateActivity.class);
        // The rules are checked in order: name, then password, then confirmation. Each error
        // leaves the form open for the next try.
        Game.type(create, "x_create_username", "short");
        Game.tap(create, "x_CreateNewBtn");
        confirm(create, "x_err_ac");
        Game.type(create, "x_create_username", "player01");
        Game.type(create, "x_create_password", "12345");
        Game.tap(create, "x_CreateNewBtn");
        confirm(create, "x_err_pw");
        Game.type(create, "x_create_password", "secret01");
        Game.type(create, "x_password_confirm", "secret02");
        Game.tap(create, "x_CreateNewBtn");
        confirm(create, "x_err_cpw");
        Game.type(create, "x_password_confirm", "secret01");
        Game.tap(create, "x_CreateNewBtn");
        // player01 already exists, so this time the server refuses the name.
        confirm(create, "x_rescode_err_11021");
        // Only the first registration logged in.
        assertEquals(1, game.calls.stream().filter(c -> c.startsWith("GetLoginDataCB")).count());
    }

    @Test
    public void accountLoginRefusesAWrongPassword() {
        Game game = Game.start();
        register(game, "player02", "secret02");
        JXLSDKMgr.OnLogout();
        // Cleared so the later checks see only this login.
        game.calls.clear();

        XlStartupActivity startup = startScreen(game);
        Game.tap(startup, "x_login");
        XlLoginActivity login = Game.screen(startup, XlLoginActivity.class);
        Game.type(login, "x_username", "player02");
        // A typed "https" goes to the plain http server like any other text.
        Game.type(login, "x_password", "https002");
        Game.tap(login, "x_LoginBtn");
        // A wrong password gives an error dialog and no login callback.
        confirm(login, "x_rescode_err_11031");
        assertTrue(game.calls.stream().noneMatch(c -> c.startsWith("GetLoginDataCB")));

        Game.type(login, "x_password", "secret02");
        Game.tap(login, "x_LoginBtn");
        assertTrue(game.awaitCall("GetLoginDataCB").startsWith("GetLoginDataCB(100001, "));
    }

    @Test
    public void autoLoginUsesTheSavedAccountWithoutAScreen() {
        Game game = Game.start();
        // With no saved account, auto-login falls back to the start screen.
        JXLSDKMgr.OnAutoLogin();
        Game.screen(game.activity, XlStartupActivity.class);

        game.restart();
        String guest = guestLogin(game);
        game.restart();
        JXLSDKMgr.OnAutoLogin();
        String again = game.awaitCall("GetLoginDataCB");
        // Compares the part before the first comma, the account id.
        assertEquals(guest.substring(0, guest.indexOf(',')), again.substring(0, again.indexOf(',')));
        Map<String, String> auto = game.server.requests().get(game.server.requests().size() - 1);
        // The auto-login request carries the device model and OS version.
        assertEquals(List.of(Build.MODEL, Build.VERSION.RELEASE), List.of(auto.get("hardware"), auto.get("platform_ver")));
        // Drains every started intent; none may belong to the SDK's own screens.
        for (Intent started; (started = shadowOf(game.activity).getNextStartedActivity()) != null; ) {
            assertFalse(started.getComponent().getClassName().startsWith("com.dalrovel"));
        }
    }

    @Test
    public void loggedInScreenStartsLinksAndLogsOut() {
        Game game = Game.start();
        guestLogin(game);
        game.calls.clear();

        JXLSDKMgr.OnLogin();
        XlLoginedActivity logined = Game.screen(game.activity, XlLoginedActivity.class);
        Game.tap(logined, "x_start_game");
        assertTrue(game.awaitCall("GetLoginDataCB").startsWith("GetLoginDataCB(100001, "));
        // Each login from this screen has its result forwarded before the next OnLogin.
        game.forwardResult(logined, XlAccountAPI.LOGINED_REQUEST_CODE);

        JXLSDKMgr.OnLogin();
        logined = Game.screen(game.activity, XlLoginedActivity.class);
        Game.tap(logined, "x_LinkBtn");
        XlLinkActivity link = Game.screen(logined, XlLinkActivity.class);
        Game.type(link, "x_username", "linked03");
        Game.type(link, "x_password", "secret03");
        Game.tap(link, "x_LinkBtn");
        // Cleared after the link tap, so awaitCall sees the login that follows the confirmation.
        game.calls.clear();
        confirm(link, "x_link_account_ok");
        assertTrue(game.awaitCall("GetLoginDataCB").startsWith("GetLoginDataCB(100001, "));
        game.forwardResult(logined, XlAccountAPI.LOGINED_REQUEST_CODE);

        // After a restart the saved account is the linked one, both on screen and in the login
        // request.
        game.restart();
        JXLSDKMgr.OnLogin();
        logined = Game.screen(game.activity, XlLoginedActivity.class);
        assertTrue(((TextView) logined.findViewById(logined.getResources().getIdentifier("x_logined_id", "id", logined.getPackageName())))
                .getText().toString().contains("linked03"));
        Game.tap(logined, "x_start_game");
        game.awaitCall("GetLoginDataCB");
        // reduce((a, b) -> b) keeps the last matching request.
        assertEquals("linked03", game.server.requests().stream().filter(r -> "mobile.account_login".equals(r.get("method")))
                .reduce((a, b) -> b).get().get("mid"));
        game.forwardResult(logined, XlAccountAPI.LOGINED_REQUEST_CODE);

        JXLSDKMgr.OnLogin();
        logined = Game.screen(game.activity, XlLoginedActivity.class);
        Game.tap(logined, "x_logout");
        confirm(logined, "x_logout_confirm");
        // Logout reports XLSDK_LOGOUT with an empty argument, then returns to the start screen.
        assertTrue(game.calls.contains("OtherEventsCB(XLSDK_LOGOUT, )"));
        Game.screen(logined, XlStartupActivity.class);
    }

    @Test
    public void logoutForgetsTheSavedAccount() {
        Game game = Game.start();
        guestLogin(game);
        JXLSDKMgr.OnLogout();
        assertTrue(game.calls.contains("OtherEventsCB(XLSDK_LOGOUT, )"));
        // After logout OnLogin shows the start screen, not the logged-in one.
        JXLSDKMgr.OnLogin();
        Game.screen(game.activity, XlStartupActivity.class);
    }

    @Test
    public void gameStartAndSubmittalGoWithTheRequests() {
        Game game = Game.start();
        guestLogin(game);
        JXLSDKMgr.OnCallGameStart("100001", "c7", "w3", "World 3");
        JXLSDKMgr.SetSubmittal(2);
        JXLSDKMgr.Web_OrderVerify();
        Game.await(() -> game.server.requests().stream().anyMatch(r -> "mobile.pay_check".equals(r.get("method"))));
        // The pay check carries the server and character given to OnCallGameStart, and the
        // submittal count.
        Map<String, String> check = game.server.lastSession();
        assertEquals("w3", check.get("sid"));
        assertEquals("c7", check.get("cid"));
        assertEquals("2", check.get("submittal"));
    }

    @Test
    public void backOnTheStartScreenCancels() {
        Game game = Game.start();
        XlStartupActivity startup = startScreen(game);
        Game.tap(startup, "x_back");
        // Back finishes the screen and reports a cancelled login.
        assertTrue(startup.isFinishing());
        assertTrue(game.calls.contains("OtherEventsCB(XLSDK_LOGIN_CANCEL, )"));
    }
}
