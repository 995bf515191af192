package com.caltabex.plugins.fcm;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Unity player activity of the game; MainActivity extends it.
 */
public class FCMNativeActivity extends UnityPlayerActivity {
}
