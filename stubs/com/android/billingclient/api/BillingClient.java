// Stand-in for Play Billing's BillingClient: catalog.json's products, purchases kept in SharedPreferences, unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillingClient {
    /** Set by tests alone: the purchase flow then ends paid. */
    public static boolean paidInTests;

    public static class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static final BillingResult OK = new BillingResult(BillingResponseCode.OK);
    private static final BillingResult NOT_OWNED = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED);
    private final SharedPreferences store;
    private PurchasesUpdatedListener listener;

    private BillingClient(Context context) {
        store = context.getSharedPreferences("billing_stand_in", Context.MODE_PRIVATE);
    }

    public static BillingClient newBuilder(Context context) {
        return new BillingClient(context);
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Ignored here; Play Billing's build() throws unless this was called.
     */
    public BillingClient enablePendingPurchases() {
        return this;
    }

    public BillingClient build() {
        return this;
    }

    /**
     * Calls back at once on the calling thread; Play Billing connects asynchronously.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(OK);
    }

    /**
     * Answers synchronously, from the catalog.json resource rather than from Play.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, BiConsumer<BillingResult, List<SkuDetails>> responseListener) {
        JSONArray catalog = json(() -> new JSONArray(new String(
                BillingClient.class.getResourceAsStream("catalog.json").readAllBytes(), "UTF-8")));
        List<SkuDetails> found = new ArrayList<>();
        for (int i = 0; i < catalog.length(); i++) {
            SkuDetails details = new SkuDetails(catalog.optJSONObject(i));
            if (details.json.optString("type").equals(params.type) && params.skus.contains(details.getSku())) {
                found.add(details);
            }
        }
        responseListener.accept(OK, found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Unpaid, it reports a cancel before returning instead of showing a purchase screen.
        if (!paidInTests) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            return OK;
        }
        String token = UUID.randomUUID().toString();
        String json = new JSONObject(Map.of("orderId", "GPA." + UUID.randomUUID(), "purchaseToken", token,
                "productId", params.skuDetails.getSku(), "type", params.skuDetails.json.optString("type"),
                "purchaseState", Purchase.PurchaseState.PURCHASED, "quantity", 1)).toString();
        store.edit().putString(token, json).apply();
        listener.onPurchasesUpdated(OK, List.of(purchase(json)));
        return OK;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, Consumer<BillingResult> responseListener) {
        String json = store.getString(params.purchaseToken, null);
        if (json != null) {
            store.edit().putString(params.purchaseToken,
                    json(() -> new JSONObject(json).put("acknowledged", true).toString())).apply();
        }
        responseListener.accept(json != null ? OK : NOT_OWNED);
    }

    public void consumeAsync(ConsumeParams params, BiConsumer<BillingResult, String> responseListener) {
        boolean owned = purchase(store.getString(params.purchaseToken, "{}")).json.optString("type").equals(SkuType.INAPP);
        if (owned) {
            store.edit().remove(params.purchaseToken).apply();
        }
        responseListener.accept(owned ? OK : NOT_OWNED, params.purchaseToken);
    }

    public void queryPurchasesAsync(String type, BiConsumer<BillingResult, List<Purchase>> responseListener) {
        responseListener.accept(OK, purchases(type));
    }

    public void queryPurchaseHistoryAsync(String type, BiConsumer<BillingResult, List<PurchaseHistoryRecord>> responseListener) {
        // Gives the same stored purchases as queryPurchasesAsync, so consumed ones are missing;
        // Play Billing's history also keeps consumed and expired purchases.
        responseListener.accept(OK, new ArrayList<>(purchases(type)));
    }

    private List<Purchase> purchases(String type) {
        return store.getAll().values().stream().map(json -> purchase((String) json))
                .filter(purchase -> purchase.json.optString("type").equals(type)).toList();
    }

    private static Purchase purchase(String json) {
        return json(() -> new Purchase(json, ""));
    }

    private static <T> T json(Callable<T> step) {
        try {
            return step.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
