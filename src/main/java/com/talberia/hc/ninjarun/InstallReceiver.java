package com.talberia.hc.ninjarun;

import android.content.Context;
import android.content.Intent;

import com.caltabex.plugins.appsflyer.AppsflyerInstallReceiver;

/**
 * AppsFlyer의 {@link AppsflyerInstallReceiver} 클래스를 상속 받아 수정하였습니다.<br>
 * 사용자가 기존에서 사용하시던 {@link AppsflyerInstallReceiver} 는 주석처리하시고 진행하시기 바랍니다.
 */
public class InstallReceiver extends AppsflyerInstallReceiver {
    /**
     * The receiver's behaviour is entirely the parent's. Any added work goes before or after this
     * call.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }
}
