/*
 * Installs MultiDex while the application attaches its base context.
 */
package com.talberia.hc.ninjarun;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

/**
 * Multidex 설치를 위한 Application 클래스입니다.
 */
public class StzApplication extends Application {

    @Override
    public void onCreate(){
        super.onCreate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install sits in finally, so it runs even when super.attachBaseContext throws,
        // and that exception is discarded.
        try {
            super.attachBaseContext(base);
        }catch (Exception e){

        }finally {
            //Multidex 설정
            MultiDex.install(this);
        }
    }
}
