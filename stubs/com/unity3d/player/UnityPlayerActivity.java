// Stand-in for Unity's player activity (com.unity3d.player.UnityPlayerActivity), which the Unity
// engine ships inside the game's build. Here it is a plain Activity: no engine, no player view.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
