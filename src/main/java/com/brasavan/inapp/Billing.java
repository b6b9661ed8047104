/*
 * Bridges Google Play Billing to a Unity game object named "IAP", sending it every result through
 * UnitySendMessage. SKU ids are registered before Init. Init connects and caches product details
 * for both lists, consumes and reports past one-time purchases, and reports active subscriptions
 * as restores. Buy launches the purchase flow from those cached details. The listener then
 * acknowledges each purchase, logs it for analytics and consumes it later. Callbacks and the
 * shared Handler all act on the same client and cached list.
 */
package com.brasavan.inapp;

import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Billing {
    /**
     * One-time product ids, handed to the query in Init, so they must be added before Init runs.
     */
    private List<String> skuinappids = new ArrayList<>(); // inapp
    private List<String> skusubids = new ArrayList<>(); // subs
    private BillingClient billingClient;
    /**
     * Filled by both detail queries in whatever order their callbacks return. Buy can only find a
     * SKU after its query has come back.
     */
    private List<SkuDetails> skuList = new ArrayList<>();
    private String TAG = "INAPP";
    /**
     * A Handler built with no looper is bound to the constructing thread's looper, so the delayed
     * consume and the retry run there.
     */
    private Handler handler = new Handler();

    /**
     * Each successful purchase is acknowledged, logged and then consumed two seconds later. Every
     * non-OK result, user cancel included, sends Unity an empty BuyFailed message.
     */
    PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                BuySuccess(purchase);
                LogPurchase(purchase);
                // Scheduled with retry enabled, so a matching server error on this consume
                // triggers one re-query of purchase history five seconds later.
                handler.postDelayed(() -> consumePurchase(purchase, true), 2000);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            BuyFailed();
        } else {
            BuyFailed();
        }
    };

    public Billing() {
        // UnityPlayer.currentActivity must already be set when this object is built, because both
        // the client and the purchase flow use it.
        billingClient = BillingClient.newBuilder(UnityPlayer.currentActivity).setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
    }

    public void AddInappSku(String sku) {
        skuinappids.add(sku);
    }
    public void AddSubSku(String sku) {
        skusubids.add(sku);
    }
    public void Init() {
        // All queries below run only once setup reports OK. Any other setup result sends nothing
        // to Unity.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuinappids).setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.build(), (billingResult1, list) -> {
                        if(list != null){
                            skuList.addAll(list);
                            //set sku
                            UnityPlayer.UnitySendMessage("IAP", "ClearSkus", "");
                            for(int i = 0; i < list.size(); ++i){
                                UnityPlayer.UnitySendMessage("IAP", "SetSkuInfo", list.get(i).toString().replace("SkuDetails: ",""));
                            }
                            UnityPlayer.UnitySendMessage("IAP", "SetSkuOver", "");
                        }
                    });
                    // Runs alongside the detail query rather than after it, so Restore messages
                    // may arrive before SetSkuOver.
                    queryAndConsumePurchase();
                    //subs
                    SkuDetailsParams.Builder params2 = SkuDetailsParams.newBuilder();
                    params2.setSkusList(skusubids).setType(BillingClient.SkuType.SUBS);
                    billingClient.querySkuDetailsAsync(params2.build(), (billingResult1, list) -> {
                        if(list != null){
                            skuList.addAll(list);
                        }
                    });
                    // Every purchased subscription is reported per SKU as Restore. NoRestore is
                    // sent only when the returned list is empty.
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult1, purchases1) -> {
                        if(billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK){
                            for(int i = 0; i < purchases1.size(); i++) {
                                Restore(purchases1.get(i));
                            }
                        }
                        if(purchases1.size() == 0){
                            NoRestore();
                        }
                    });
                }
            }
            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }
    /**
     * The linear search keeps the last matching entry. An unknown or not-yet-loaded SKU is only
     * logged, and Unity gets no BuyFailed. The launch result is only logged too, because the
     * outcome arrives later through the listener.
     */
    public void Buy(String sku){
        SkuDetails buysku = null;
        for(int i = 0; i < skuList.size(); ++i){
            if(sku.equals(skuList.get(i).getSku())){
                buysku = skuList.get(i);
            }
        }
        if(buysku == null){
            Log.e(TAG,sku + "  not exits");
            return;
        }
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(buysku)
                .build();
        BillingResult billingResult = billingClient.launchBillingFlow(UnityPlayer.currentActivity, billingFlowParams);
        int responseCode = billingResult.getResponseCode();
        Log.e(TAG,"responseCode "+responseCode);
    }
    /**
     * Only purchases in the PURCHASED state that are not yet acknowledged are handled. BuySuccess
     * is sent once per SKU, and only after the acknowledge call returns OK. Pending or
     * already-acknowledged purchases send nothing.
     */
    private void BuySuccess(Purchase purchase){
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }
                for(String s : purchase.getSkus()) {
                    UnityPlayer.UnitySendMessage("IAP", "BuySuccess", s);
                }
            });
        }
    }

    private void BuyFailed(){
        UnityPlayer.UnitySendMessage("IAP", "BuyFailed", "");
    }
    /**
     * Pending purchases are skipped, so they are not reported as restored.
     */
    private void Restore(Purchase purchase){
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        for(String s : purchase.getSkus()) {
            UnityPlayer.UnitySendMessage("IAP", "Restore", s);
        }
    }
    /**
     * retry is true only when called from the purchase listener. Calls made from the history
     * re-query pass false, which limits automatic retrying to a single round.
     */
    private void consumePurchase(Purchase purchase, boolean retry){
        ConsumeParams.Builder builder = ConsumeParams.newBuilder();
        builder.setPurchaseToken(purchase.getPurchaseToken());
        billingClient.consumeAsync(builder.build(), (billingResult, s) -> {
            Log.i(TAG, purchase.getSkus()+ "onConsumeResponse, code=" + billingResult.getResponseCode());
            // A retry needs three things: a non-OK code, retry set, and a debug message containing
            // that exact text. Every other failure is only logged.
            if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK && retry && billingResult.getDebugMessage().contains("Server error, please try again")){
                handler.postDelayed(() -> queryAndConsumePurchase(),5000);
            }
        });
    }
    private void queryAndConsumePurchase(){
        // Each history record is rebuilt into a Purchase from its JSON and signature. Every record
        // in the PURCHASED state is consumed and also reported to Unity as Restore. A record whose
        // JSON fails to parse is skipped after its stack trace is printed.
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP,(billingResult, list) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                for(PurchaseHistoryRecord record : list){
                    try {
                        Purchase purchase = new Purchase(record.getOriginalJson(), record.getSignature());
                        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                            consumePurchase(purchase, false);
                            for(String s : purchase.getSkus()) {
                                UnityPlayer.UnitySendMessage("IAP", "Restore", s);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }
    private void NoRestore(){
        UnityPlayer.UnitySendMessage("IAP", "NoRestore", "");
    }
    private void LogPurchase(Purchase purchase){
        // Price and currency come from the cached details of the purchase's first SKU.
        SkuDetails skuDetails = FindSkuDetails(purchase);
        HashMap<String, String> map = new HashMap<>();
        map.put("revenue", skuDetails.getPrice());
        map.put("currency", skuDetails.getPriceCurrencyCode());
        // Quantity is stored as a string, so with one unit the JSON holds "quantity":"1" next to
        // the revenue, currency, content_id, order_id and receipt_id keys.
        map.put("quantity",purchase.getQuantity()+"");
        map.put("content_id", purchase.getSkus().get(0));
        map.put("order_id",purchase.getOrderId());
        map.put("receipt_id", purchase.getPurchaseToken());
        UnityPlayer.UnitySendMessage("IAP", "LogPurchase", new JSONObject(map).toString());
    }
    /**
     * Returns the first cached entry whose SKU equals the purchase's first SKU, or null when no
     * such entry was cached.
     */
    private SkuDetails FindSkuDetails(Purchase purchase){
        String sku = purchase.getSkus().get(0);
        for(SkuDetails skuDetails : skuList){
            if(skuDetails.getSku().equals(sku)){
                return skuDetails;
            }
        }
        return null;
    }
}
