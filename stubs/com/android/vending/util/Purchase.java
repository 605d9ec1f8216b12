// Stand-in for the in-app billing helper's Purchase: one owned item and the purchase JSON it was
// built from (orderId, packageName, productId, purchaseTime, purchaseState, developerPayload, purchaseToken).
package com.android.vending.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class Purchase {
    final String mItemType;
    final String mOrderId;
    final String mSku;
    final long mPurchaseTime;
    final String mDeveloperPayload;
    final String mToken;
    private final String mOriginalJson;

    Purchase(String itemType, String orderId, String packageName, String sku, long purchaseTime,
             String developerPayload, String token) {
        mItemType = itemType;
        mOrderId = orderId;
        mSku = sku;
        mPurchaseTime = purchaseTime;
        mDeveloperPayload = developerPayload;
        mToken = token;
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("orderId", orderId);
        json.put("packageName", packageName);
        json.put("productId", sku);
        json.put("purchaseTime", purchaseTime);
        // Always 0 here, so no purchase shows as cancelled or refunded.
        json.put("purchaseState", 0);
        json.put("developerPayload", developerPayload);
        json.put("purchaseToken", token);
        mOriginalJson = new JSONObject(json).toString();
    }

    // The same purchase as seen by the app with this package name, carrying this payload.
    Purchase withOwner(String packageName, String developerPayload) {
        return new Purchase(mItemType, mOrderId, packageName, mSku, mPurchaseTime, developerPayload, mToken);
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
