/*
 * Runs one game session under Robolectric as Unity would. It sets UnityPlayer.currentActivity to a
 * built activity and starts MoFgt with a key, host and port read from system properties. It then
 * sends events across a pause and a resume, stops MoFgt, and prints what each MoUtil helper
 * returns. Both waits poll ConnectClient's public socket and queue fields, so each next step comes
 * only after the client has caught up or about 10 seconds have passed.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import app.connect.ConnectClient;

import com.norviro.base.MoUtil;
import com.norviro.withconnect.MoFgt;
import com.unity3d.player.UnityPlayer;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part: calls the plug-ins' static methods as the game does, under Robolectric.
 * Start the collection-server stand-in first; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    @Test
    public void play() throws Exception {
        // Sends android.util.Log output to the console, including the Unity-tagged line that
        // TestMethod produces.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        // Each setting keeps its default unless given as -Dexample.key, -Dexample.host or
        // -Dexample.port; a port that is not a whole number makes parseInt throw
        // NumberFormatException before anything starts.
        MoFgt.InitFgt(System.getProperty("example.key", "demo-key"), "", true,
                System.getProperty("example.host", "localhost"),
                Integer.parseInt(System.getProperty("example.port", "31001")));
        MoFgt.SetClientAccountId("player-1");
        MoFgt.StartFgt();
        MoFgt.SendEvent("stage_clear", 3);
        MoFgt.SendEvent("gold", 1500);
        // MoFgtTest expects an event with an empty key to be dropped without being sent.
        MoFgt.SendEvent("", 1);
        ConnectClient client = ConnectClient.getInstance();
        MoFgt.PauseFgt();
        // The game stays in the background until the client has closed the connection.
        waitFor(() -> client.socket == null);
        MoFgt.ResumeFgt();
        MoFgt.SendEvent("stage_clear", 4);
        waitFor(client.queue::isEmpty);
        // The last request leaves the queue before its reply is read.
        Thread.sleep(1000);
        MoFgt.StopFgt();

        MoUtil.TestMethod("hello from the example");
        MoUtil.StartIntent("https://example.com");
        System.out.println("StartIntent: " + shadowOf(activity).getNextStartedActivity());
        MoUtil.StartIntentBazaar("bazaar://details?id=com.norviro.kokgg");
        System.out.println("StartIntentBazaar: " + shadowOf(activity).getNextStartedActivity());
        MoUtil.CopyClipboard("copied text");
        System.out.println("PasteClipboard: " + MoUtil.PasteClipboard());
        System.out.println("CountryCode: " + MoUtil.CountryCode());
        System.out.println("GetSdkInt: " + MoUtil.GetSdkInt());
        System.out.println("GetOSVersion: " + MoUtil.GetOSVersion());
        System.out.println("GetDeviceModel: " + MoUtil.GetDeviceModel());
        System.out.println("GetWifiStrength: " + MoUtil.GetWifiStrength());
        MoUtil.ClearAllNotification();
        System.out.println("ClearAllNotification: done");
    }

    /**
     * Polls at most 100 times, 100 ms apart, and returns quietly after about 10 seconds even if
     * the condition never held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }
}
