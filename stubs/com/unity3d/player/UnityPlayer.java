// Stand-in for Unity's UnityPlayer, which the game engine brings at run time and which can't be
// had here. It holds only what the plug-ins call; the jar that the build packs leaves it out.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    /** The game's activity; Unity sets it, and here the test or the example does. */
    public static Activity currentActivity;

    /** Unity would call method on the named game object; here the call is logged. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
