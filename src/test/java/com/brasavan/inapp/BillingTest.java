/*
 * Drives Billing against the stubbed Play Billing client under Robolectric and checks what it
 * sends to the game, which the UnityPlayer stub writes as log lines. setUp gives each test a fresh
 * activity and an unpaid client. start() registers the products and calls Init, and drain()
 * returns and clears the log, so each check sees only what was sent since the last drain.
 * Purchases kept in the stub's SharedPreferences outlive a Billing instance within a test.
 */
package com.brasavan.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The flag is static, so a true value left by an earlier test would make every purchase
        // succeed.
        BillingClient.paidInTests = false;
        ShadowLog.clear();
    }

    private static Billing start() {
        Billing billing = new Billing();
        billing.AddInappSku("gold_100");
        billing.AddInappSku("gold_500");
        // The catalog has no entry for unknown_gem, so it gets no SetSkuInfo line and cannot be
        // bought.
        billing.AddInappSku("unknown_gem");
        billing.AddSubSku("vip");
        billing.Init();
        return billing;
    }

    /** What was logged since the last call. */
    private static List<String> drain() {
        List<String> lines = ShadowLog.getLogs().stream().map(item -> item.msg).toList();
        ShadowLog.clear();
        return lines;
    }

    @Test
    public void initSendsTheKnownInappProducts() {
        start();
        List<String> sent = drain();
        assertEquals("IAP.ClearSkus ", sent.get(0));
        assertTrue(sent.get(1).startsWith("IAP.SetSkuInfo {\"productId\":\"gold_100\""));
        assertTrue(sent.get(2).startsWith("IAP.SetSkuInfo {\"productId\":\"gold_500\""));
        assertEquals("IAP.SetSkuOver ", sent.get(3));
    }

    @Test
    public void initRestoresSubscriptionsAndConsumesHeldInappPurchases() {
        Billing billing = start();
        assertTrue(drain().contains("IAP.NoRestore "));
        BillingClient.paidInTests = true;
        billing.Buy("vip");
        billing.Buy("gold_100");
        // A new Billing on the same activity reads both stored purchases, so each is reported as a
        // restore.
        start();
        List<String> sent = drain();
        assertTrue(sent.containsAll(List.of("IAP.Restore vip", "IAP.Restore gold_100")));
        assertFalse(sent.contains("IAP.NoRestore "));
        // gold_100 was consumed after that restore, which removes it from the stub's store; vip is
        // a subscription and stays.
        start();
        sent = drain();
        assertTrue(sent.contains("IAP.Restore vip"));
        assertFalse(sent.contains("IAP.Restore gold_100"));
    }

    @Test
    public void buyFailsUnpaidAndSucceedsPaid() throws Exception {
        Billing billing = start();
        drain();
        billing.Buy("gold_500");
        // Unpaid, the stub cancels the flow, which Billing reports as BuyFailed.
        assertTrue(drain().contains("IAP.BuyFailed "));
        billing.Buy("unknown_gem");
        assertEquals(List.of("unknown_gem  not exits"), drain());

        BillingClient.paidInTests = true;
        billing.Buy("gold_500");
        List<String> sent = drain();
        assertEquals("IAP.BuySuccess gold_500", sent.get(0));
        JSONObject log = new JSONObject(sent.get(1).substring("IAP.LogPurchase ".length()));
        assertEquals("$3.99 USD gold_500", log.get("revenue") + " " + log.get("currency") + " " + log.get("content_id"));
        // The consume runs later on the main looper, and idling the looper lets the consume
        // callback log.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(List.of("[gold_500]onConsumeResponse, code=0"), drain());
    }
}
