package com.caltabex.plugins.appsflyer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.appsflyer.SingleInstallBroadcastReceiver;

/**
 * Receives the Play Store's INSTALL_REFERRER broadcast and hands it on to AppsFlyer's install
 * receiver, which records the referrer.
 */
public class AppsflyerInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new SingleInstallBroadcastReceiver().onReceive(context, intent);
    }
}
