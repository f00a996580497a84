/*
 * Sets up and drives the shared ConnectClient singleton from static calls made on the Unity side.
 * InitFgt must run first. It stores the app id, the debug flag and an optional server host and
 * port, then builds a binary device-description payload on the client: id, country, OS version,
 * model, SDK level, local IP, manufacturer and data-partition size. Start, Stop, Pause and Resume
 * each return early while appId is empty, and otherwise set the client's stopped/closeRequested
 * flags and close, connect or enqueue a request. SendEvent checks only stopped.
 */
package com.norviro.withconnect;

import app.connect.NetworkAddress;
import app.connect.ConnectClient;
import app.connect.SendRequest;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;
import java.util.UUID;

public class MoFgt {
    /**
     * Set by InitFgt and read by the other methods to decide whether to log; false until InitFgt
     * runs.
     */
    public static boolean bDebug;

    public MoFgt() {
    }
    
    public static void InitFgt(String strDevKey, String strUuid,
                               boolean bDebug,
                               String strConUrl, int nPort) {
        MoFgt.bDebug = bDebug;
        if (MoFgt.bDebug)
            Log.d("WithConnect", "InitFgt() call!! strDevKey:" + strDevKey + ", strUuid:" + strUuid + ", strConUrl:" + strConUrl + ", nPort:" + nPort );

        ConnectClient connectClient = ConnectClient.getInstance();

        connectClient.appId = strDevKey;
        connectClient.logEnabled = bDebug;
        // With a null or empty URL the client keeps its current host and port, and nPort is
        // ignored.
        if (strConUrl != null && !strConUrl.isEmpty()) {
            connectClient.serverHost = strConUrl;
            connectClient.serverPort = nPort;
        }

        // Every init clears the account id, so SetClientAccountId only takes effect if called
        // after InitFgt.
        connectClient.clientAccountId = "";

        String strFinalUuid = strUuid;
        // 파라미터로 입력된 값이 없을때만 디바이스 uuid 를 대신 사용한다.
        if (strUuid == null || strUuid.isEmpty()) {

            // The generated id is stored under "duuid" in a private preferences file, so later
            // launches reuse it; a stored value that is not valid UUID text makes fromString throw
            // IllegalArgumentException.
            SharedPreferences pref = UnityPlayer.currentActivity.getSharedPreferences("config_withconnect_plugin", Context.MODE_PRIVATE);
            String strTmpUUID = pref.getString("duuid", null);
            UUID deviceUuid;

            if (strTmpUUID == null) {
                deviceUuid = UUID.randomUUID();
            } else {
                deviceUuid = UUID.fromString(strTmpUUID);
            }
            // Written back even when it was just read; commit() writes synchronously.
            pref.edit().putString("duuid", deviceUuid.toString()).commit();

            strFinalUuid = deviceUuid.toString();
            if (bDebug)
                Log.d("WithConnect", "NFgtProc.InitFgt "
                                + "GetDeviceID strUuid:" + strFinalUuid);
        }

        String strCountry = UnityPlayer.currentActivity.getResources().getConfiguration().locale.getCountry();
        String strOsVersion = Build.VERSION.RELEASE;
        ActivityManager am = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
        String strModel = Build.MODEL;

        // Only the first matching service counts, and each service is tested against the three
        // names in order; e.g. model "X1" with a process containing "com.microvirt.launcher"
        // becomes "X1_MEmu".
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).process.contains("com.vphone.launcher")) {
                strModel = strModel + "_NOX";
                break;
            }
            if (list.get(i).process.contains("com.android.emu.coreservice")) {
                strModel = strModel + "_LDP";
                break;
            }
            if (list.get(i).process.contains("com.microvirt.launcher")) {
                strModel = strModel + "_MEmu";
                break;
            }
        }

        int sdkVer =  Build.VERSION.SDK_INT;

        ConnectivityManager cm = (ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        int result = 0;
        // Type codes are 0 none/unknown, 1 cellular, 2 Wi-Fi, 3 VPN. API 23+ reads
        // NetworkCapabilities and older levels read NetworkInfo; the check order means a network
        // reporting both Wi-Fi and VPN transports yields 2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (cm == null) {
                result =  0; // none
            } else {
                final Network network = cm.getActiveNetwork();
                final NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);

                if (capabilities == null) {
                    result =  0; // none
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    result =  2; // wifi
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    result =  1; // cellular
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    result =  3; // VPN
                } else {
                    result =  0; // unknown
                }
            }
        } else {
            if (cm == null) {
                result =  0; // none
            } else {
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();

                if (networkInfo == null) {
                    result =  0; // none
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    result =  2; // wifi
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    result =  1; // cellular
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_VPN) {
                    result =  3; // VPN
                } else {
                    result =  0; // unknown
                }
            }
        }

        // Logged at warning level whether or not bDebug is set.
        Log.w("GetConnectionType", "result:" + result);

        String strIp = "";
        if (result ==  1) { // 모바일경우
            strIp = NetworkAddress.getLocalIpAddress("rmnet_usb0", bDebug);
            if (bDebug) Log.d("WithConnect", "MoUtil.GetIpAddress 111 strIp:" + strIp);

            if (strIp == null || strIp.isEmpty() || (strIp.length() >= 3 && strIp.substring(0, 3).equals("192"))) {
                strIp = NetworkAddress.getLocalIpAddress("rmnet_usb1", bDebug);
            }
        }
        else if (result ==  2) { // 와이파이경우
            strIp = NetworkAddress.getLocalIpAddress("wlan0", bDebug);
            if (bDebug) Log.d("WithConnect", "MoUtil.GetIpAddress 222 strIp:" + strIp);
        }
        else strIp = "";

        // Covers type 0 and 3, and a named interface that returned nothing, by querying with no
        // interface name.
        if (strIp == null || strIp.equals("")) {
            // 인터페이스 지정 없이 다시 조회한다.
            strIp = NetworkAddress.getLocalIpAddress("", bDebug);
            if (bDebug) Log.d("WithConnect", "MoUtil.GetIpAddress 333 strIp:" + strIp);
        }
        // extraText must be non-null here because the payload sizing below calls getBytes on it.
        connectClient.extraText = strIp;
        String strMaker = Build.MANUFACTURER;
        long nMemSize;
        {
            // Total size of the data partition; e.g. 1,000,000 blocks × 4096 bytes =
            // 4,096,000,000, which is why the long getters are used from API 18.
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize;
            long blockCount;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stat.getBlockSizeLong();
                blockCount = stat.getBlockCountLong();
            } else {
                blockSize = stat.getBlockSize();
                blockCount = stat.getBlockCount();
            }
            nMemSize = blockCount * blockSize;
        }

        byte[] payload = connectClient.payload = new byte[strFinalUuid.getBytes().length + 1 +
                                  strCountry.getBytes().length + 1 +
                                  strOsVersion.getBytes().length + 1 +
                                  strModel.getBytes().length + 1 +
                                  4 +
                                  4 + connectClient.extraText.getBytes().length +
                                  strMaker.getBytes().length + 1 +
                                  8 ];
        // Fields are written in the same order they were sized. The string writer returns the next
        // index, but the int and long writers do not, so idx is advanced by hand after them.
        int idx = 0;
        {
            idx = connectClient.writeString(payload, idx, strFinalUuid);
            idx = connectClient.writeString(payload, idx, strCountry);
            idx = connectClient.writeString(payload, idx, strOsVersion);
            idx = connectClient.writeString(payload, idx, strModel);
            connectClient.writeIntLittleEndian(payload, idx, sdkVer);
            idx += 4;
            byte[] extraTextBytes = connectClient.extraText.getBytes();
            connectClient.writeIntLittleEndian(payload, idx, extraTextBytes.length);
            idx += 4;
            {
                // Raw IP bytes with no terminator; the preceding length field gives their extent.
                System.arraycopy(extraTextBytes, 0, payload, idx, extraTextBytes.length);
                idx += extraTextBytes.length;
            }
            idx = connectClient.writeString(payload, idx, strMaker);
            // The last 8 bytes, so idx is not advanced afterwards.
            connectClient.writeLong(payload, idx, nMemSize);
        }
    }

    public static void StartFgt() {
        if (MoFgt.bDebug)
            Log.d("WithConnect", "StartFgt() call!!");

        ConnectClient connectClient = ConnectClient.getInstance();

        // An empty appId means InitFgt has not run or got an empty key, so the call does nothing.
        String appId = connectClient.appId;
        if (appId == null || appId.isEmpty()) {
            return;
        }

        // Clears both flags and closes any existing connection before connecting, so calling
        // StartFgt again restarts the connection.
        connectClient.stopped = false;
        connectClient.closeRequested = false;
        connectClient.close();
        connectClient.connect();
    }

    public static void StopFgt() {
        if (MoFgt.bDebug)
            Log.d("WithConnect", "StopFgt() call!!");

        ConnectClient connectClient = ConnectClient.getInstance();

        String appId = connectClient.appId;
        if (appId == null || appId.isEmpty()) {
            return;
        }

        // Setting stopped also makes SendEvent drop events until StartFgt runs.
        connectClient.stopped = true;
        connectClient.close();
    }

    public static void PauseFgt() {
        if (MoFgt.bDebug)
            Log.d("WithConnect", "PauseFgt() call!!");

        ConnectClient connectClient = ConnectClient.getInstance();

        String appId = connectClient.appId;
        if (appId == null || appId.isEmpty()) {
            return;
        }

        // Instead of calling close() as StopFgt does, this sets closeRequested and queues a
        // request of type -1 on the client.
        connectClient.closeRequested = true;
        SendRequest sendRequest = new SendRequest();
        sendRequest.type = -1;
        connectClient.enqueue(sendRequest);
    }

    public static void ResumeFgt() {
        if (MoFgt.bDebug)
            Log.d("WithConnect", "ResumeFgt() call!!");

        ConnectClient connectClient = ConnectClient.getInstance();

        String appId = connectClient.appId;
        if (appId == null || appId.isEmpty()) {
            return;
        }

        // Unlike StartFgt, this neither clears stopped nor closes first, so after StopFgt only
        // StartFgt re-enables SendEvent.
        connectClient.closeRequested = false;
        connectClient.connect();
    }

    public static void SendEvent(String strKey, long nVal) {
        ConnectClient connectClient = ConnectClient.getInstance();

        // appId is not checked, so events can be queued before InitFgt or while paused.
        if (connectClient.stopped)
            return;

        if (MoFgt.bDebug)
            Log.d("WithConnect", "SendEvent() call!! key:" + strKey + ", v:" + nVal );

        SendRequest sendRequest = new SendRequest();
        sendRequest.type = SendRequest.TYPE_SEND_EVENT;
        sendRequest.key = strKey;
        sendRequest.value = nVal;
        // Holds the current time in whole seconds, cast to int; e.g. 1,700,000,000,123 ms becomes
        // 1,700,000,000.
        sendRequest.occurCount = (int) (System.currentTimeMillis() / 1000L);

        connectClient.enqueue(sendRequest);
    }

    public static void SetClientAccountId(String strClientAccountId) {
        if (MoFgt.bDebug)
            Log.d("WithConnect", "SetClientAccountId() call!! strClientAccountId:" + strClientAccountId);

        ConnectClient connectClient = ConnectClient.getInstance();

        // No null or empty check; the next InitFgt resets this to "".
        connectClient.clientAccountId = strClientAccountId;
    }
}
