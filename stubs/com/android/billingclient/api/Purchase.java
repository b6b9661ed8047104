// Stand-in for Play Billing's Purchase: a history record whose JSON is read.
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase extends PurchaseHistoryRecord {
    public static class PurchaseState {
        public static final int PURCHASED = 1;
    }

    final JSONObject json;

    /**
     * The signature argument is ignored; Play Billing's keeps it for getSignature.
     */
    public Purchase(String originalJson, String signature) throws JSONException {
        super(originalJson);
        json = new JSONObject(originalJson);
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public int getQuantity() {
        return json.optInt("quantity");
    }

    public List<String> getSkus() {
        return List.of(json.optString("productId"));
    }
}
