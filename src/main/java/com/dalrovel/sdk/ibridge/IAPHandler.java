/*
 * Drives in-app billing through IabHelper and reports outcomes to one OnEventListener as integer
 * event codes with string arguments. The constructor starts an async setup. On success it sets
 * bHasGoogleAccount and queries inventory. The inventory callback splits owned purchases into
 * in-app and subscription lists. Those lists feed ConsumeItem, InventoryConsume and the
 * subscription receipt methods. PurchaseItem and ConsumeItem start async flows whose listeners
 * emit the events. The host must forward onActivityResult, onResume and onDestroy.
 */
package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import com.android.vending.util.IabHelper;
import com.android.vending.util.IabResult;
import com.android.vending.util.Inventory;
import com.android.vending.util.Purchase;
import com.android.vending.util.SkuDetails;
import com.dalrovel.sdk.XlUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class IAPHandler {
    // Debug tag, for logging
    static final String TAG = "IAPHandler";

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 668868;

    /**
     * eventType is one of the IAP_ constants. fn depends on it: a failure message, or purchase
     * text, payload and a "0"/"1" flag for success. Consume success gets the payload; consume
     * failure gets the result text.
     */
    public interface OnEventListener {
        public void onEventCall(int eventType, String... fn);
    }

    /**
     * Event codes passed as eventType to OnEventListener.onEventCall.
     */
    public static final int IAP_PURCHASE_FAIL = 1;
    public static final int IAP_PURCHASE_SUCCESS = 2;
    public static final int IAP_CONSUME_FAIL = 3;
    public static final int IAP_CONSUME_SUCCESS = 4;
    /**
     * Set only by the setup callback; while false, refreshPurchases queries nothing.
     */
    public boolean bHasGoogleAccount = false;

    Activity mMainAC;
    // The helper object
    public IabHelper mHelper;

    /**
     * Holds the latest successful inventory; while null, getSubsItems yields "[]" even if
     * subscriptions are listed.
     */
    Inventory mInventory = null;
    /**
     * Rebuilt by each successful inventory query. The in-app list is also emptied after every
     * consume attempt.
     */
    List<Purchase> mInApp_InventoryList = new ArrayList<Purchase>();
    List<Purchase> mSubs_InventoryList = new ArrayList<Purchase>();

    public IAPHandler(Activity ac) {
        mMainAC = ac;

        loadData();

        String base64EncodedPublicKey = XlUtil.getGoogleStoreRSA(mMainAC);

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(mMainAC, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // On failure bHasGoogleAccount stays false, so no inventory query is ever made by
                // this instance.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    showErrDialog("Problem setting up in-app billing: " + result);
                    Log.i(TAG, "Please sign in google account.");
                    bHasGoogleAccount = false;
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null)
                    return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                bHasGoogleAccount = true;
                Log.i(TAG, "IabHelper setup successful.");
                // The first inventory query runs as soon as setup succeeds.
                refreshPurchases();
            }
        });
    }

    OnEventListener m_OnEventListener = null;

    public void setOnEventListener(OnEventListener _onEventListener) {
        m_OnEventListener = _onEventListener;
    }

    /**
     * Events raised before a listener is set are dropped.
     */
    void notifyOnEventListener(int _nEvent, String ... fn) {
        if (m_OnEventListener != null) {
            m_OnEventListener.onEventCall(_nEvent, fn);
        }
    }

    /**
     * Skipped until setup has succeeded or after onDestroy. The result arrives in
     * mGotInventoryListener.
     */
    void refreshPurchases() {
        if (mHelper != null && bHasGoogleAccount) {
            try {
                Log.i(TAG, "Querying iap inventory.");
                mHelper.queryInventoryAsync(mGotInventoryListener);
            } catch (IllegalStateException ex) {
                // IabHelper throws IllegalStateException when another async operation is running.
                // flagEndAsync clears that marker so a later call is not rejected the same way.
                Log.d(TAG, "Please retry in a few seconds.");
                Log.e(TAG, ex.getLocalizedMessage());
                mHelper.flagEndAsync();
            }
        }
    }

    /**
     * Collects the SkuDetails JSON of each owned subscription. SKUs without details are skipped,
     * so no subscriptions gives "[]".
     */
    String getSubsItems() {
        JSONArray jsonArray = new JSONArray();
        for (Purchase p : mSubs_InventoryList) {
            if (mInventory != null) {
                SkuDetails data = mInventory.getSkuDetails(p.getSku());
                if(data!=null)
                    jsonArray.put(data.getJson());
            }
        }

        String kSubsItem = jsonArray.toString();

        return kSubsItem;
    }

    /**
     * Returns "" when no subscription is owned. Otherwise each purchase's original JSON is added
     * as a string element, e.g. two subscriptions give a two-element array of JSON strings.
     */
    public String getSubscribeReceipt() {
        if(mSubs_InventoryList==null || mSubs_InventoryList.size()==0){
            Log.i(TAG, "No purchased subscribe item.");
            return "";
        }

        JSONArray jsonArray = new JSONArray();
        for (Purchase p : mSubs_InventoryList) {
            jsonArray.put(p.getOriginalJson());
        }

        return jsonArray.toString();
    }

    /** 重新驗證Google訂閱證據是否有效 */
    public void requeryStoreSubsReceipt()
    {
        // The flag is consumed in the next successful inventory callback. If the query is skipped
        // or fails, it stays set until a later success.
        bReQueryStoreSubsReceipt = true;
        refreshPurchases();
    }

    private boolean bReQueryStoreSubsReceipt = false;

    /** Reports the subscription receipts to the listener as a purchase success */
    private void paycheckStoreSubsReceipt() {
        // The trailing "1" marks subscription receipts, unlike the "0" sent for in-app purchases,
        // and the payload slot is empty.
        notifyOnEventListener(IAP_PURCHASE_SUCCESS,getSubscribeReceipt(),"", "1");
    }

    // We're being destroyed. It's important to dispose of the helper here!
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // very important:
        if (mHelper != null) {
            // Nulling the helper makes every pending listener return early.
            mHelper.dispose();
            mHelper = null;
        }
    }


    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean ret = false;
        // Other request codes are left alone and false is returned, so the host can route them
        // elsewhere.
        if (requestCode != RC_REQUEST)
            return false;

        String intentData = "data=null";

        if (data != null) {
            intentData = data.toString();
        }

        Log.i(TAG, String.format("onActivityResult requestCode:%d resultCode:%d IntentData:%s", requestCode, resultCode,intentData));

        // True only when the helper accepts the result; it then calls mPurchaseFinishedListener.
        if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.i(TAG, "onActivityResult handled by IABUtil.");
            ret = true;
        }

        return ret;
    }

    public void onResume() {
        Log.i(TAG, "onResume");
        // Each resume re-queries inventory, so the owned lists reflect purchases made elsewhere.
        refreshPurchases();
    }

    /**
     * Purchase listener
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        // A successful purchase is reported but not added to mInApp_InventoryList. ConsumeItem can
        // only find it after the next inventory query.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.i(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
                // Reached after onDestroy; the failure is still reported so the caller is not left
                // waiting.
                String kErrorMessage = "mHelper == null";
                showErrDialog(kErrorMessage);
                setWaitScreen(false);
                notifyOnEventListener(IAP_PURCHASE_FAIL, result.getMessage());
                return;
            }

            if (result.isFailure()) {
                showErrDialog("Error purchasing: " + result);
                setWaitScreen(false);
                notifyOnEventListener(IAP_PURCHASE_FAIL, result.getMessage());
                return;
            } else {
                // "0" marks an in-app style report, the same shape InventoryConsume sends for
                // owned items.
                notifyOnEventListener(IAP_PURCHASE_SUCCESS, purchase.toString(), purchase.getDeveloperPayload(), "0");
                Log.i(TAG, "Purchase successful.");
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.i(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null)
                return;

            // Success reports only the developer payload, not the whole purchase.
            if (result.isSuccess()) {
                notifyOnEventListener(IAP_CONSUME_SUCCESS, purchase.getDeveloperPayload());
            } else {
                showErrDialog("Error while consuming: " + result);
                notifyOnEventListener(IAP_CONSUME_FAIL, result.toString());
            }
            updateUi();
            setWaitScreen(false);
            Log.i(TAG, "End consumption flow.");

            // The whole in-app list is emptied after any consume, success or failure; unconsumed
            // items return with the next query.
            mInApp_InventoryList.clear();
        }
    };

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.i(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null)
                return;

            // Is it a failure?
            if (result.isFailure()) {
                showErrDialog("Failed to query inventory: " + result);
                return;
            }

            // Both lists are rebuilt from scratch; purchases whose type is neither "inapp" nor
            // "subs" are left out.
            mInventory = inventory;

            mInApp_InventoryList.clear();
            mSubs_InventoryList.clear();

            for(Purchase p : inventory.getAllPurchases()) {
                if (p.getItemType().equals("inapp"))
                    mInApp_InventoryList.add(p);
                else if (p.getItemType().equals("subs"))
                    mSubs_InventoryList.add(p);
            }

            Log.i(TAG, String.format("Query inventory was successful. Consume Item: %d, Subscription Item: %d",
                    mInApp_InventoryList.size(),
                    mSubs_InventoryList.size()));

            // 重新驗證Google訂閱證據有效度
            if(bReQueryStoreSubsReceipt)
            {
                // Reports the fresh subscription receipts, then clears the flag so later queries
                // do not report them again.
                paycheckStoreSubsReceipt();
                bReQueryStoreSubsReceipt=false;
            }
        }
    };

    public void updateUi() {
    }

    /**
     * Update ui states
     */
    void setWaitScreen(boolean set) {

    }


    /**
     * Writes the message to the error log only; no dialog is shown.
     */
    void showErrDialog(String message) {
        Log.e(TAG, message);
    }

    /**
     * Builds a one-button dialog on mMainAC and logs its text.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(mMainAC);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.i(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    void saveData() {


    }

    void loadData() {


    }


    /**
     * _nType 1 selects a subscription and any other value an in-app item. For example,
     * PurchaseItem("gold", "p", 0) launches an in-app purchase of "gold" with payload "p". The
     * outcome arrives through onActivityResult with RC_REQUEST.
     */
    public void PurchaseItem(String _kItems,String _kPayload, int _nType) {
        Log.i(TAG, "Purchase button clicked, launching purchase flow.");
        setWaitScreen(true);

        String itemType = IabHelper.ITEM_TYPE_INAPP;
        if(_nType == 1)
            itemType = IabHelper.ITEM_TYPE_SUBS;

        Log.i(TAG, String.format("Launching purchase flow: %s type: %s", _kItems, itemType));
        try {
            mHelper.launchPurchaseFlow(mMainAC, _kItems, itemType, RC_REQUEST, mPurchaseFinishedListener, _kPayload);
        } catch (IllegalStateException ex) {
            Log.d(TAG, "Please retry in a few seconds.");
            Log.e(TAG, ex.getLocalizedMessage());
            mHelper.flagEndAsync();
        }
    }

    /**
     * Re-reports each owned in-app purchase as IAP_PURCHASE_SUCCESS with "0", so the host can
     * process purchases that were never consumed; nothing is consumed here.
     */
    public void InventoryConsume() {
        if(mInApp_InventoryList==null || mInApp_InventoryList.size()==0) {
            Log.i(TAG, "No purchased item need to retry.");
            return;
        }

        for(Purchase p : mInApp_InventoryList) {
            Log.i(TAG, "InventoryConsume get Purchase sku[" + p.getSku()+ "] payload[" + p.getDeveloperPayload() + "]");
            notifyOnEventListener(IAP_PURCHASE_SUCCESS, p.toString(), p.getDeveloperPayload(), "0");
        }
    }

    /**
     * Finds the owned in-app purchase whose SKU equals items exactly; if several match, the last
     * one wins. payload is only logged.
     */
    public void ConsumeItem(String items, String payload) {
        if(mHelper != null) {
            Purchase purchase_tmp = null;
			
			for(Purchase p : mInApp_InventoryList) {
				if(p.getSku().contentEquals(items)) {
					purchase_tmp = p;
				}
			}

			Log.i(TAG, "Exchange ConsumeItem items["+items +"] payload["+payload+"]");
            
			// An unknown SKU only logs; no event reaches the listener.
			if(purchase_tmp==null) {
                Log.i(TAG, "Exchange ConsumeItem items["+items +"] payload["+payload+"] is not found!");
                return;
			}
            
            // Consumption is async; mConsumeFinishedListener reports it and then empties the
            // in-app list.
            mHelper.launchConsumeFlow(purchase_tmp, mConsumeFinishedListener);
        } else {
            Log.d(TAG, "ConsumeItem mHelper == null");
        }
	}
}
