package com.talberia.hc.ninjarun;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.caltabex.plugins.iap.PaymentAndroid;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the app as Android does, then plays the Unity side for each line of the request
 * file named by -Drequests, printing each request (">") and each message that reached Unity ("<").
 * Not picked up by the plain test run: mvn test -Dtest=UnityExample -Drequests=requests.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() throws Exception {
        PaymentAndroid.createInstance(AppStartTest.launch());
        int printed = 0;
        for (String request : Files.readAllLines(Paths.get(System.getProperty("requests")))) {
            if (request.isBlank()) {
                continue;
            }
            System.out.println("> " + request);
            PaymentAndroid.instance.sendPaymentMessageToNative(request);
            shadowOf(Looper.getMainLooper()).idle();
            List<ShadowLog.LogItem> toUnity = ShadowLog.getLogsForTag("Unity");
            for (; printed < toUnity.size(); printed++) {
                System.out.println("< " + toUnity.get(printed).msg);
            }
        }
    }
}
