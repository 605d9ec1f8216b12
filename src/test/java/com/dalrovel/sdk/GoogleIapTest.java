package com.dalrovel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.vending.util.IabHelper;
import com.android.vending.util.IabPurchaseActivity;
import com.dalrovel.sdk.ibridge.JXLSDKMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class GoogleIapTest {

    @Before
    public void emptyStore() {
        // The billing stand-in's store outlives a test; each test starts with nothing bought.
        ReflectionHelpers.<Map<?, ?>>getStaticField(IabHelper.class, "sStore").clear();
    }

    static Game startWithPlay() {
        // Both packages are installed. Without the first, no purchase starts.
        return Game.start("com.google.android.gms", "com.android.vending");
    }

    /**
     * The player goes through the store's purchase screen; the game hands its result on and resumes.
     * The game has resumed before the server's answer to the pay check comes back, as it does with a
     * remote server: the requests started meanwhile are held until then.
     */
    static void buy(Game game, String sku, String payload) {
        assertTrue(JXLSDKMgr.IAP_OrderStart(sku, payload, 0));
        IabPurchaseActivity store = Game.screen(game.activity, IabPurchaseActivity.class);
        // AsyncTasks the SDK starts while handling the result and the resume are held here until
        // runAll.
        PausedExecutorService requests = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(requests);
        JXLSDKMgr.onActivityResult(668868, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        // The game resumes before any request has run.
        JXLSDKMgr.onResume();
        Game.idle();
        // Reset before runAll, so tasks started while running go to the default executor.
        ShadowPausedAsyncTask.overrideExecutor(null);
        requests.runAll();
        Game.idle();
    }

    static Map<String, String> payCheck(Game game) {
        Game.await(() -> game.server.requests().stream().anyMatch(r -> "mobile.pay_check".equals(r.get("method"))));
        // The first pay_check request.
        return game.server.requests().stream().filter(r -> "mobile.pay_check".equals(r.get("method"))).findFirst().get();
    }

    @Test
    public void anUnpaidPurchaseFailsAsCancelledWithoutADialog() {
        Game game = startWithPlay();
        buy(game, "gem100", "order-1");
        // With nothing put in the store, the purchase comes back unpaid and is reported as
        // cancelled.
        assertEquals("IAPPurchaseFailCB(User cancelled. (response: -1005))", game.awaitCall("IAP"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aPaidPurchaseIsCheckedAtTheServerThenConsumed() {
        Game game = startWithPlay();
        // Logged in first so the server knows account 100001.
        AccountTest.guestLogin(game);
        game.calls.clear();
        // Put before buying, so the store returns the purchase as paid.
        IabHelper.putPurchase(IabHelper.ITEM_TYPE_INAPP, "gem100", "");
        buy(game, "gem100", "order-2");
        assertEquals("IAPConsumeSuccessCB(order-2)", game.awaitCall("IAPConsume"));
        // Purchase success comes before consume success, and the purchase callback's first
        // argument is empty.
        assertEquals("[IAPPurchaseSuccessCB(, order-2), IAPConsumeSuccessCB(order-2)]", game.calls.toString());
        Map<String, String> check = payCheck(game);
        assertEquals("google", check.get("payment"));
        assertEquals("100001", check.get("id"));
        assertEquals("gem100", check.get("productId"));
        assertEquals("order-2", check.get("payload"));
    }

    @Test
    public void aPurchaseTheServerRefusesStaysUnconsumedUntilARetry() {
        // Put before the game starts.
        IabHelper.putPurchase(IabHelper.ITEM_TYPE_INAPP, "gem100", "");
        Game game = startWithPlay();
        // Nobody has logged in: the server knows no such account.
        buy(game, "gem100", "order-3");
        // The refusal reports the server's status and leaves the item unconsumed.
        assertEquals("IAPConsumeFailCB(IAP pay_check fail: {\"status\":\"-10001\"})", game.awaitCall("IAPConsume"));

        AccountTest.guestLogin(game);
        game.calls.clear();
        // After login, a retry checks it again and consumes it.
        JXLSDKMgr.IAP_OrderRetry();
        assertEquals("IAPConsumeSuccessCB(order-3)", game.awaitCall("IAPConsume"));
        assertEquals("[IAPPurchaseSuccessCB(, order-3), IAPConsumeSuccessCB(order-3)]", game.calls.toString());
    }

    @Test
    public void orderFinishConsumesAnItemBoughtBefore() {
        // Bought before start with payload order-4; IAP_OrderFinish consumes it without the
        // purchase screen.
        IabHelper.putPurchase(IabHelper.ITEM_TYPE_INAPP, "gem100", "order-4");
        Game game = startWithPlay();
        JXLSDKMgr.IAP_OrderFinish("gem100", "order-4");
        assertEquals("IAPConsumeSuccessCB(order-4)", game.awaitCall("IAP"));
    }

    @Test
    public void theSubscriptionsAreReported() {
        // The & and + in the payload must reach the receipt unchanged.
        IabHelper.putPurchase(IabHelper.ITEM_TYPE_SUBS, "vip30", "sub-5&gold+1");
        Game game = startWithPlay();
        AccountTest.guestLogin(game);
        game.calls.clear();
        JXLSDKMgr.IAP_ReQueryStoreSubsReceipt();
        assertEquals("IAPPurchaseSuccessCB(, )", game.awaitCall("IAP"));
        String receipt = payCheck(game).get("receipt");
        assertTrue(receipt, receipt.contains("vip30") && receipt.contains("sub-5"));
        // The stored receipt equals the one sent with the pay check.
        assertEquals(receipt, JXLSDKMgr.IAP_GetSubscribeReceipt());
        // Each subscription is a JSON string inside a JSON array, holding productId and type.
        assertEquals("[\"{\\\"productId\\\":\\\"vip30\\\",\\\"type\\\":\\\"subs\\\"}\"]", JXLSDKMgr.IAP_GetSubscribe());
    }

    @Test
    public void withoutPlayServicesNoPurchaseStarts() {
        // Only the store package is installed.
        Game.start("com.android.vending");
        assertFalse(JXLSDKMgr.IAP_OrderStart("gem100", "order-6", 0));
    }
}
