// Stand-in for Play Billing's SkuDetails.
package com.android.billingclient.api;

import org.json.JSONObject;

public class SkuDetails {
    final JSONObject json;

    /**
     * Takes a JSONObject; Play Billing's constructor takes the JSON string.
     */
    SkuDetails(JSONObject json) {
        this.json = json;
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + json;
    }
}
