// Stand-in for Unity's UnityPlayer. Only UnitySendMessage is kept: instead of reaching a game
// object in the engine, it writes the game object, the method and the message to the Android log
// under the tag "Unity", where a reader (or a test, through Robolectric's log) sees them.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + " " + message);
    }
}
