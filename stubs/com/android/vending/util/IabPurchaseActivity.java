// Stand-in for the store's purchase screen that the in-app billing helper opens: it confirms (RESULT_OK)
// only an item the stand-in's store owns, else it closes as cancelled.
package com.android.vending.util;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class IabPurchaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String itemType = getIntent().getStringExtra(IabHelper.EXTRA_ITEM_TYPE);
        String sku = getIntent().getStringExtra(IabHelper.EXTRA_SKU);
        boolean owned = IabHelper.inStore(itemType, sku);
        Log.i(IabHelper.TAG, "purchase screen sku:" + sku + " type:" + itemType + " owned:" + owned);
        setResult(owned ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
