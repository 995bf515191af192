package com.talberia.hc.ninjarun;

import android.os.Bundle;

import com.caltabex.plugins.fcm.FCMNativeActivity;

/**
 * FCMNativeActivity로 설정된 클래스를 상속해서 사용 합니다.<br>
 * onCreate 전에 AsyncTask 클래스를 미리 로드합니다.
 */
public class MainActivity extends FCMNativeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Loads and initializes AsyncTask on the main thread before the parent activity starts.
        // Any failure is swallowed so startup still continues.
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }

        super.onCreate(savedInstanceState);
    }
}
