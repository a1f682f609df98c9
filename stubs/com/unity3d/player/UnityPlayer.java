// Stand-in for the Unity engine's player: the game's engine brings the real class, and the build
// leaves this one out of the jar. Each message for the game is logged under the tag "UnityPlayer"
// as "object.method: text", so that a run and a test (Robolectric's ShadowLog) see it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String text) {
        Log.i("UnityPlayer", gameObject + "." + method + ": " + text);
    }
}
