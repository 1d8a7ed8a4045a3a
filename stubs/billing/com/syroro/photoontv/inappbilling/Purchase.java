// Stand-in for the store billing's record of one purchase: the item and the developer payload.
package com.syroro.photoontv.inappbilling;

public class Purchase {
    private final String mSku;
    private final String mDeveloperPayload;

    public Purchase(String sku, String developerPayload) {
        // Takes the item and payload directly; the real class parses them from the store's
        // purchase JSON and keeps its signature.
        mSku = sku;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
