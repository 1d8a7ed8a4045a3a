// Stand-in for the store billing's details of one item for sale: its id and price.
package com.syroro.photoontv.inappbilling;

public class SkuDetails {
    private final String mSku;
    private final String mPrice;

    public SkuDetails(String sku, String price) {
        // Takes the id and price directly; the real class parses them from the store's JSON.
        mSku = sku;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
