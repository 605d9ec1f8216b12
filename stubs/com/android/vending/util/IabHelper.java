// Stand-in for the in-app billing helper IabHelper: answers unpaid from an in-memory store that only a
// test fills (putPurchase); billing is present only when package com.android.vending is installed.
package com.android.vending.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class IabHelper {
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    static final String TAG = "IabHelper";
    static final String STORE_PACKAGE = "com.android.vending";
    static final String EXTRA_ITEM_TYPE = "itemType";
    static final String EXTRA_SKU = "sku";

    static final int OK = 0;
    static final int BILLING_UNAVAILABLE = 3;
    static final int ITEM_NOT_OWNED = 8;
    static final int USER_CANCELLED = -1005;

    // The store: purchases owned, keyed by "<itemType>:<sku>".
    private static final Map<String, Purchase> sStore = new LinkedHashMap<>();
    private static int sOrders;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebug;
    private boolean mSetupDone;
    private String mAsyncOperation;

    private int mRequestCode;
    private String mPurchaseType;
    private String mPurchaseSku;
    private String mPurchasePayload;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    // For tests only: the store now owns this item, as if it had been bought with this payload.
    public static void putPurchase(String itemType, String sku, String developerPayload) {
        Log.i(TAG, "putPurchase type:" + itemType + " sku:" + sku + " payload:" + developerPayload);
        sStore.put(itemType + ":" + sku, new Purchase(itemType, "order." + (++sOrders), null, sku,
                System.currentTimeMillis(), developerPayload, UUID.randomUUID().toString()));
    }

    static boolean inStore(String itemType, String sku) {
        return sStore.containsKey(itemType + ":" + sku);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
        Log.i(TAG, "IabHelper created, public key of " + base64PublicKey.length() + " chars");
    }

    public void enableDebugLogging(boolean enable) {
        Log.i(TAG, "enableDebugLogging " + enable);
        mDebug = enable;
    }

    /**
     * A second setup is not refused here; the sample helper throws once it is set up.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Log.i(TAG, "startSetup");
        mHandler.post(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    mContext.getPackageManager().getPackageInfo(STORE_PACKAGE, 0);
                    mSetupDone = true;
                    result = new IabResult(OK, "Setup successful.");
                } catch (PackageManager.NameNotFoundException e) {
                    result = new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device.");
                }
                debug("startSetup answers " + result);
                listener.onIabSetupFinished(result);
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        Log.i(TAG, "queryInventoryAsync");
        startAsync("queryInventory");
        mHandler.post(new Runnable() {
            public void run() {
                Inventory inv = new Inventory();
                for (Purchase p : sStore.values()) {
                    inv.add(p.withOwner(mContext.getPackageName(), p.mDeveloperPayload));
                }
                flagEndAsync();
                debug("queryInventory answers " + inv.getAllPurchases());
                listener.onQueryInventoryFinished(new IabResult(OK, "Inventory refresh successful."), inv);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String developerPayload) {
        Log.i(TAG, "launchPurchaseFlow sku:" + sku + " type:" + itemType + " requestCode:" + requestCode
                + " payload:" + developerPayload);
        startAsync("launchPurchaseFlow");
        mRequestCode = requestCode;
        mPurchaseType = itemType;
        mPurchaseSku = sku;
        mPurchasePayload = developerPayload;
        mPurchaseListener = listener;
        Intent intent = new Intent(act, IabPurchaseActivity.class);
        intent.putExtra(EXTRA_ITEM_TYPE, itemType);
        intent.putExtra(EXTRA_SKU, sku);
        // Opens the purchase screen directly, not through the store's intent sender.
        act.startActivityForResult(intent, requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        Log.i(TAG, "handleActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();

        String key = mPurchaseType + ":" + mPurchaseSku;
        Purchase owned = sStore.get(key);
        // Data may be null and no signature is checked; the sample helper fails on either.
        if (resultCode != Activity.RESULT_OK || owned == null) {
            IabResult result = new IabResult(USER_CANCELLED, "User cancelled.");
            debug("purchase of " + mPurchaseSku + " answers " + result);
            listener.onIabPurchaseFinished(result, null);
            return true;
        }
        Purchase purchase = owned.withOwner(mContext.getPackageName(), mPurchasePayload);
        sStore.put(key, purchase);
        debug("purchase of " + mPurchaseSku + " answers " + purchase);
        listener.onIabPurchaseFinished(new IabResult(OK, "Success"), purchase);
        return true;
    }

    public void launchConsumeFlow(final Purchase purchase, final OnConsumeFinishedListener listener) {
        Log.i(TAG, "launchConsumeFlow sku:" + purchase.getSku() + " type:" + purchase.getItemType());
        startAsync("consume");
        mHandler.post(new Runnable() {
            public void run() {
                // Subscriptions are consumed too; the sample helper refuses to consume items of
                // type subs.
                String key = purchase.getItemType() + ":" + purchase.getSku();
                Purchase owned = sStore.get(key);
                IabResult result;
                if (owned != null && owned.mToken.equals(purchase.mToken)) {
                    sStore.remove(key);
                    result = new IabResult(OK, "Successful consume of sku " + purchase.getSku());
                } else {
                    result = new IabResult(ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
                }
                flagEndAsync();
                debug("consume answers " + result);
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    public void flagEndAsync() {
        Log.i(TAG, "flagEndAsync " + mAsyncOperation);
        mAsyncOperation = null;
    }

    public void dispose() {
        Log.i(TAG, "dispose");
        mHandler.removeCallbacksAndMessages(null);
        mSetupDone = false;
        mPurchaseListener = null;
        mAsyncOperation = null;
    }

    private void startAsync(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IabHelper is not set up, cannot " + operation);
        }
        if (mAsyncOperation != null) {
            throw new IllegalStateException("Cannot " + operation + " while " + mAsyncOperation + " is running");
        }
        mAsyncOperation = operation;
    }

    private void debug(String msg) {
        if (mDebug) {
            Log.d(TAG, msg);
        }
    }
}
