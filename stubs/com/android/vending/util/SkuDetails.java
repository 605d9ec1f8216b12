// Stand-in for the in-app billing helper's SkuDetails: the product id and type of an item in the store.
package com.android.vending.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class SkuDetails {
    private final String mJson;

    SkuDetails(String itemType, String sku) {
        Map<String, Object> json = new LinkedHashMap<>();
        // No price, title or description here.
        json.put("productId", sku);
        json.put("type", itemType);
        mJson = new JSONObject(json).toString();
    }

    public String getJson() {
        return mJson;
    }
}
