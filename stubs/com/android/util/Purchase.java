/*
 * Stand-in for the in-app billing v3 helper (Google's billing sample code, not served by a
 * registry; billing is not rebuilt here). A purchase as the store reports it: its
 * JSON ("productId", ...) and the store's signature of it.
 */
package com.android.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String sku;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.sku = new JSONObject(jsonPurchaseInfo).getString("productId");
    }

    public String getSku() {
        return sku;
    }

    public String getSignature() {
        return signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
