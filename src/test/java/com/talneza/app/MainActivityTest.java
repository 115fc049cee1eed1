/*
 * Starts MainActivity as the launcher would and checks what onCreate sets up. That covers the two
 * plugins in registration order, the bridge WebView as the first content view, each plugin's
 * load() having run, and the launcher icon switched to today's rule. The expected icon comes from
 * getIconForDate for today's date in Asia/Shanghai, so the test holds on any day.
 */
package com.talneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The launcher entries of the app that are on now, by alias name. */
    static List<String> launcherAliases(android.content.Context context) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(launcher, 0)) {
            names.add(info.activityInfo.name.substring(context.getPackageName().length() + 1));
        }
        return names;
    }

    @Test
    public void startShowsTheWebViewLoadsBothPluginsAndSetsTodaysIcon() throws Exception {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        String today = AppIconSwitcher.getIconForDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        // Left from an earlier holiday: another holiday's icon is on.
        String earlier = today.equals("IconCny") ? "IconDouble11" : "IconCny";
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName("com.talneza.app", "com.talneza.app.IconDefault"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        pm.setComponentEnabledSetting(new ComponentName("com.talneza.app", "com.talneza.app." + earlier), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);

        try (RunningApp app = new RunningApp()) {
            assertEquals(List.of("PdaScanner", "ShopImport"), new ArrayList<>(app.activity.getBridge().getPluginNames()));
            ViewGroup content = app.activity.findViewById(android.R.id.content);
            assertSame(app.activity.getBridge().getWebView(), content.getChildAt(0));

            // Each plugin's load() ran: the scanner listens, and ShopImport has its main-thread handler.
            app.activity.sendBroadcast(new Intent("nlscan.action.SCANNER_RESULT").putExtra("barcode", "6901234"));
            // The scan was sent before any listener existed; it is kept and reaches this listener,
            // so the list holds one event after idling.
            List<?> scans = app.call("PdaScanner", "addListener", "{eventName:'scan'}");
            List<?> show = app.call("ShopImport", "show", "{id:'taobao'}");
            // Runs the main looper so the replies posted through the plugins' main-thread handlers
            // land in the lists.
            RunningApp.idle(1);
            assertEquals(1, scans.size());
            assertEquals("{\"ok\":false}", show.get(0).toString());
            assertEquals(List.of(today), launcherAliases(app.activity));
        }
    }
}
