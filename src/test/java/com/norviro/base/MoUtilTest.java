/*
 * Checks each MoUtil helper under Robolectric against what Robolectric's shadows record or its
 * default device reports. setUp builds a fresh activity before every test and sets it as
 * UnityPlayer.currentActivity. That is why started intents and notifications are looked up on that
 * activity and its services.
 */
package com.norviro.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class MoUtilTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void testMethodSendsMessageToUnity() {
        MoUtil.TestMethod("hello");
        // The expected text follows the UnityPlayer log format object.method(message), and get(0)
        // requires it to be the first Unity-tagged line of the test.
        assertEquals("AndroidManager.PrintMessage(hello)", ShadowLog.getLogsForTag("Unity").get(0).msg);
    }

    @Test
    public void startIntentsOpenTheLink() {
        MoUtil.StartIntent("https://example.com/a");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/a", intent.getDataString());

        MoUtil.StartIntentBazaar("bazaar://details?id=com.norviro.kokgg");
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("bazaar://details?id=com.norviro.kokgg", intent.getDataString());
        // Unlike the plain link, this intent must also name a target package.
        assertEquals("com.farsitel.bazaar", intent.getPackage());
    }

    @Test
    public void clipboardCopiesAndPastes() {
        // An empty clipboard pastes as the empty string, not null.
        assertEquals("", MoUtil.PasteClipboard());
        MoUtil.CopyClipboard("code-123");
        assertEquals("code-123", MoUtil.PasteClipboard());
        // Copying an empty string leaves the earlier clip in place, as the next assertion
        // requires.
        MoUtil.CopyClipboard("");
        assertEquals("code-123", MoUtil.PasteClipboard());
    }

    @Test
    public void deviceFacts() {
        // These match Robolectric's default device at API level 35, which is Android 15; running
        // under another SDK changes the sdk and os expectations.
        assertEquals("US", MoUtil.CountryCode());
        assertEquals(35, MoUtil.GetSdkInt());
        assertEquals("15", MoUtil.GetOSVersion());
        assertEquals("robolectric", MoUtil.GetDeviceModel());
    }

    @Test
    public void wifiStrengthIsALevelFromZeroToFour() {
        // Robolectric's WifiManager maps any RSSI to this share of the highest level.
        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        // Half of the top level 4 gives 2.
        assertEquals(2, MoUtil.GetWifiStrength());
    }

    @Test
    public void clearAllNotificationCancelsPosted() {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts notification 1 so that ClearAllNotification has something to cancel.
        nm.notify(1, new Notification.Builder(activity, "game").setContentTitle("t").build());
        MoUtil.ClearAllNotification();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }
}
