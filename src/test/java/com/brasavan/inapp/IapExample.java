/*
 * Runs a sample session against the stubbed client with the log echoed to stdout: register
 * products, Init, then one purchase that the unpaid stub cancels and one of an id that was never
 * registered.
 */
package com.brasavan.inapp;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Plays the game's part, unpaid: mvn -q test -Dtest=IapExample. */
@RunWith(RobolectricTestRunner.class)
public class IapExample {
    @Test
    public void play() {
        ShadowLog.stream = System.out;
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Billing billing = new Billing();
        billing.AddInappSku("gold_100");
        billing.AddInappSku("gold_500");
        billing.AddSubSku("vip");
        billing.Init();
        billing.Buy("gold_100");
        billing.Buy("diamond_1000");
    }
}
