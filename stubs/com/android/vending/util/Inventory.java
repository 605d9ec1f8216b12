// Stand-in for the in-app billing helper's Inventory: the purchases owned and the details of their items.
package com.android.vending.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    private final List<Purchase> mPurchases = new ArrayList<>();
    private final Map<String, SkuDetails> mSkuDetails = new HashMap<>();

    void add(Purchase purchase) {
        mPurchases.add(purchase);
        // Details exist only for owned items here.
        mSkuDetails.put(purchase.getSku(), new SkuDetails(purchase.getItemType(), purchase.getSku()));
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuDetails.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchases);
    }
}
