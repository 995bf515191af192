/*
 * Robolectric checks of how the app starts. launch resolves the package's launcher intent as
 * Android does and runs that activity up to resumed; UnityExample uses the same helper. The tests
 * check the application and activity classes, and that an INSTALL_REFERRER broadcast leaves its
 * referrer in AppsFlyer's preferences.
 */
package com.talberia.hc.ninjarun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Starts the manifest's launcher activity as Android does. */
    static Activity launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the activity the manifest declares as main launcher; if
        // there is none, this is null and the next line throws.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, launcher).setup().get();
    }

    @Test
    public void appStartsWithItsApplicationAndLauncherActivity() throws Exception {
        Activity activity = launch();

        assertTrue(RuntimeEnvironment.getApplication() instanceof StzApplication);
        assertTrue(activity instanceof MainActivity);
        assertTrue(activity.isResumed());
    }

    @Test
    public void installReferrerReachesAppsFlyer() {
        Context app = RuntimeEnvironment.getApplication();
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=test&utm_medium=cpc");

        app.sendBroadcast(referrer);
        // Broadcast receivers run only when the main looper runs, so the preferences are read
        // after idling.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("utm_source=test&utm_medium=cpc",
                app.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).getString("referrer", null));
    }
}
