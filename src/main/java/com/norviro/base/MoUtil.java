/*
 * Static helpers, called from the Unity side, that act through UnityPlayer.currentActivity to open
 * URIs, copy and read plain-text clipboard content, report locale, OS and device details and Wi-Fi
 * level, and clear notifications. Each method looks up the current activity when it is called, so
 * an activity must be set by then; the class itself keeps no state between calls.
 */
package com.norviro.base;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.util.Objects;

public class MoUtil {

	public MoUtil(){
	}

	public static void TestMethod(String argMsg)
	{
		// Sends argMsg to the "PrintMessage" method of the Unity GameObject named
		// "AndroidManager"; nothing comes back to the Java side.
		UnityPlayer.UnitySendMessage("AndroidManager","PrintMessage", argMsg);
	}

    public static void StartIntent(String uri)
    {
        Activity currentActivity = UnityPlayer.currentActivity;
        Intent intent = new Intent();
        // No package is set, so the system resolves any app able to VIEW the parsed URI;
        // startActivity throws if no handler exists.
        intent.setAction("android.intent.action.VIEW");
        intent.setData(Uri.parse(uri));
        currentActivity.startActivity(intent);
    }

    public static void StartIntentBazaar(String uri)
    {
        Activity currentActivity = UnityPlayer.currentActivity;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        // Unlike StartIntent, the intent is bound to this one package, so if that app is not
        // installed no other handler is used and startActivity throws ActivityNotFoundException.
        intent.setPackage("com.farsitel.bazaar");
        currentActivity.startActivity(intent);
    }
	/** 클립보드 */
    public static void CopyClipboard(String text)
    {
        // Empty text leaves the clipboard unchanged; a null text throws NullPointerException here.
        if (text.length() > 0)
        {
            Activity currentActivity = UnityPlayer.currentActivity;
            ClipboardManager clipboardManager = (ClipboardManager)currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }
    /**
     * <pre>
     * 클립보드에서 paste할 데이터를 문자열로 가져온다.
     * </pre>
     */
    public static String PasteClipboard() {
        ClipboardManager clipboard = (ClipboardManager)UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        // No clip, a clip without a text/plain MIME type and a null clip each return "" rather
        // than null.
        if(clipboard.hasPrimaryClip()==false) return "";

        if(!Objects.requireNonNull(clipboard.getPrimaryClipDescription()).hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
        {
            return "";
        }

        ClipData clipData = clipboard.getPrimaryClip(); 
        if(clipData == null ) return ""; 
            
        // Only the first item of a multi-item clip is returned.
        ClipData.Item item = clipData.getItemAt(0);
        return item.getText().toString();
    }

    public static String CountryCode() {
       // Country of the configuration's primary locale, such as "US", or an empty string when the
       // locale has no country.
       return UnityPlayer.currentActivity.getResources().getConfiguration().locale.getCountry();
    }
	public static int GetSdkInt()
	{
		return Build.VERSION.SDK_INT;
	}
	public static String GetOSVersion()
    {
        return Build.VERSION.RELEASE;
    }
	public static String GetDeviceModel()
    {
        return Build.MODEL;
    }
	public static int GetWifiStrength()
    {
        WifiManager wifiManager = (WifiManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // calculateSignalLevel buckets the RSSI into 0..numberOfLevels-1, so the result runs from
        // 0 to 4, with a stronger signal giving a higher level.
        int numberOfLevels = 5;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), numberOfLevels);
    }
	
	public static void ClearAllNotification()
    {
        NotificationManager notificationManager  = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted.
        notificationManager.cancelAll();
    }
}
