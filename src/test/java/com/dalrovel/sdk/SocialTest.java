package com.dalrovel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;

import com.dalrovel.sdk.ibridge.JXLSDKMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    /** The user answers the sign-in (or share, invite) screen that the activity started with this request code. */
    static void answer(Activity from, int requestCode, int resultCode, Intent data) {
        IntentForResult started;
        // Screens started with other request codes are skipped. Running out of screens fails the
        // test instead of returning null.
        do {
            started = shadowOf(from).getNextStartedActivityForResult();
            if (started == null) {
                throw new AssertionError("no screen started for request " + requestCode);
            }
        } while (started.requestCode != requestCode);
        // Idle so the result's callbacks and posted work finish before the caller asserts.
        shadowOf(from).receiveResult(started.intent, resultCode, data);
        Game.idle();
    }

    static Map<String, String> request(Game game, String method) {
        // Keeps the last matching request. get() throws when the server saw none.
        return game.server.requests().stream().filter(r -> method.equals(r.get("method"))).reduce((a, b) -> b).get();
    }

    static long events(Game game, int id, String method) {
        // An empty method matches every remark, because contains("") is always true. With "" this
        // counts every event of that id.
        return game.server.events().stream().filter(e -> e.optInt("eventID") == id && e.optString("remark").contains(method)).count();
    }

    /** On the start screen the user cancels the sign-in screen once, then signs in: the server is asked with what it returned. */
    static void socialLogin(Game game, String button, int requestCode, Intent answer, String provider, String id, String token) {
        XlStartupActivity startup = AccountTest.startScreen(game);
        Game.tap(startup, button);
        // A cancelled sign-in must not reach the server at all.
        answer(startup, requestCode, Activity.RESULT_CANCELED, null);
        assertTrue(game.server.requests().isEmpty());
        Game.tap(startup, button);
        answer(startup, requestCode, Activity.RESULT_OK, answer);
        assertTrue(game.awaitCall("GetLoginDataCB").startsWith("GetLoginDataCB(100001, {\"token\":"));
        Map<String, String> social = request(game, "mobile.social_login");
        assertEquals(List.of(provider, id, token), List.of(social.get("provider"), social.get("fbid"), social.get("accesstoken")));
        assertTrue(startup.isFinishing());
        // The finished start screen's result is handed to the game activity by hand; only then is
        // the event reported.
        game.forwardResult(startup, XlAccountAPI.LOGIN_REQUEST_CODE);
        Game.await(() -> events(game, 6, provider) == 1);
    }

    @Test
    public void facebookLoginOnTheStartScreenMakesTheAccountOnce() {
        Game game = Game.start();
        Intent user = new Intent().putExtra("user_id", "fb77").putExtra("token", "fbtok");
        socialLogin(game, "fblogin", 64206, user, "facebook", "fb77", "fbtok");
        // Signing in again with the same Facebook user must reuse the account: the event 6 count
        // stays at 1.
        JXLSDKMgr.OnLogout();
        // Cleared so awaitCall finds only this second login's callback.
        game.calls.clear();
        XlStartupActivity startup = AccountTest.startScreen(game);
        Game.tap(startup, "fblogin");
        answer(startup, 64206, Activity.RESULT_OK, user);
        assertTrue(game.awaitCall("GetLoginDataCB").startsWith("GetLoginDataCB(100001, "));
        Game.await(() -> events(game, 14, "") == 2);
        assertEquals(1, events(game, 6, "facebook"));
    }

    @Test
    public void googleLoginOnTheStartScreen() {
        socialLogin(Game.start("com.google.android.gms"), "sign_in_button", 1,
                new Intent().putExtra("id", "g55").putExtra("id_token", "gtok"), "google", "g55", "gtok");
    }

    @Test
    public void twitterLoginOnTheStartScreen() {
        // For Twitter the request's fbid is the token and accesstoken is the secret; user_id is
        // not expected in it.
        socialLogin(Game.start(), "twitterlogin", 140,
                new Intent().putExtra("user_id", "31").putExtra("token", "ttok").putExtra("secret", "tsec"), "twitter", "ttok", "tsec");
    }

    /** What the game's activity does with a Facebook screen's answer: hands it on to JXLSDKMgr. */
    static void answerGame(Game game, int requestCode, Intent data) {
        IntentForResult started = shadowOf(game.activity).getNextStartedActivityForResult();
        // Unlike answer(), only the very next started screen is taken, and its request code must
        // match.
        assertEquals(requestCode, started.requestCode);
        // The game activity's onActivityResult is expected to pass results on like this.
        JXLSDKMgr.onActivityResult(requestCode, Activity.RESULT_OK, data);
        Game.idle();
    }

    @Test
    public void facebookLoginAndLogoutThroughTheGame() {
        Game game = Game.start();
        assertFalse(JXLSDKMgr.IsFBLogined());
        JXLSDKMgr.FBLogin();
        answerGame(game, 64206, new Intent().putExtra("user_id", "fb8").putExtra("token", "t8"));
        assertEquals(List.of("FBLoginedCB()"), game.calls);
        assertTrue(JXLSDKMgr.IsFBLogined());
        // A second FBLogin while signed in starts no screen but still calls FBLoginedCB, as the
        // call list below shows.
        JXLSDKMgr.FBLogin();
        assertNull(shadowOf(game.activity).getNextStartedActivityForResult());
        JXLSDKMgr.FBLogout();
        assertEquals(List.of("FBLoginedCB()", "FBLoginedCB()", "FBLogoutCB()"), game.calls);
        assertFalse(JXLSDKMgr.IsFBLogined());
    }

    @Test
    public void facebookInviteAnswersTheChosenFriends() {
        Game game = Game.start();
        JXLSDKMgr.SendFBInvite("Join", "Play with me");
        // Every chosen id is followed by ':', so {"111", "222"} becomes "111:222:".
        answerGame(game, 64210, new Intent().putExtra("to", new String[] {"111", "222"}));
        assertEquals(List.of("FBInviteDataCB(111:222:)"), game.calls);
    }

    @Test
    public void facebookShareOfALinkAFileAndAPickedImage() throws Exception {
        Game game = Game.start();
        JXLSDKMgr.FBShare(0, "", "https://example.com/game", "game", "Come play");
        answerGame(game, 64207, new Intent().putExtra("post_id", "p1"));

        File png = new File(game.activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A real 4x4 PNG, so the path exists and holds a decodable image.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A path that does not exist gets a "File not found." alert.
        JXLSDKMgr.FBShare(1, png.getPath() + ".gone", "", "game", "");
        assertEquals("File not found.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        JXLSDKMgr.FBShare(1, png.getPath(), "", "game", "");
        answerGame(game, 64207, new Intent().putExtra("post_id", "p2"));

        ComponentName gallery = new ComponentName("com.android.gallery3d", "com.android.gallery3d.Pick");
        IntentFilter pick = new IntentFilter(Intent.ACTION_PICK);
        pick.addCategory(Intent.CATEGORY_DEFAULT);
        pick.addDataType("image/*");
        shadowOf(game.activity.getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(game.activity.getPackageManager()).addIntentFilterForActivity(gallery, pick);
        JXLSDKMgr.FBShare(2, "", "", "game", "");
        answerGame(game, 6012, new Intent().setData(Uri.fromFile(png)));
        answerGame(game, 64207, new Intent().putExtra("post_id", "p3"));
        // Each share success reports its post_id, in the order shared.
        assertEquals(List.of("OtherEventsCB(XLSDK_FB_SHARE_SUCC, p1)", "OtherEventsCB(XLSDK_FB_SHARE_SUCC, p2)",
                "OtherEventsCB(XLSDK_FB_SHARE_SUCC, p3)"), game.calls);
    }

    /** On a test network, where the game's configuration shows the social layout, a new player starts as a guest and links on the link screen. */
    static void socialLink(Game game, String button, int requestCode, Intent answer, String provider, String id, String token) {
        AccountTest.guestLogin(game);
        game.calls.clear();
        // Cleared before OnLogin so the awaited GetLoginDataCB is the one from linking.
        JXLSDKMgr.OnLogin();
        XlLoginedActivity logined = Game.screen(game.activity, XlLoginedActivity.class);
        Game.tap(logined, "x_LinkBtn");
        XlLinkActivity link = Game.screen(logined, XlLinkActivity.class);
        // The link button must be visible under this configuration, or the tap below would test
        // nothing.
        assertTrue(link.findViewById(link.getResources().getIdentifier(button, "id", link.getPackageName())).isShown());
        Game.tap(link, button);
        answer(link, requestCode, Activity.RESULT_OK, answer);
        // The mapping is only sent after the link is confirmed.
        AccountTest.confirm(link, "x_link_account_ok");
        assertTrue(game.awaitCall("GetLoginDataCB").startsWith("GetLoginDataCB(100001, "));
        Map<String, String> mapping = request(game, "mobile.social_mapping");
        // Linking sends the id as socialid, while social_login sends it as fbid.
        assertEquals(List.of(provider, id, token), List.of(mapping.get("provider"), mapping.get("socialid"), mapping.get("accesstoken")));
        Game.await(() -> events(game, 6, provider) == 1);
    }

    @Test
    @Config(qualifiers = "mcc001")
    public void guestLinksToFacebook() {
        socialLink(Game.start(), "xlfblink", 64206, new Intent().putExtra("user_id", "fb9").putExtra("token", "t9"), "facebook", "fb9", "t9");
    }

    @Test
    @Config(qualifiers = "mcc001")
    public void guestLinksToGoogle() {
        socialLink(Game.start("com.google.android.gms"), "xlgplink", 1,
                new Intent().putExtra("id", "g9").putExtra("id_token", "gt9"), "google", "g9", "gt9");
    }

    @Test
    @Config(qualifiers = "mcc001")
    public void guestLinksToTwitter() {
        socialLink(Game.start(), "xltwitterlink", 140,
                new Intent().putExtra("user_id", "9").putExtra("token", "tt9").putExtra("secret", "ts9"), "twitter", "tt9", "ts9");
    }
}
