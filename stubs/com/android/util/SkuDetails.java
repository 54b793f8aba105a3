/*
 * Stand-in for the in-app billing v3 helper (Google's billing sample code, not served by a
 * registry; billing is not rebuilt here).
 */
package com.android.util;

public class SkuDetails {
    private final String sku;
    private final String price;

    public SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
