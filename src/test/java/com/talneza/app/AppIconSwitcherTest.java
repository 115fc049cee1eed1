/*
 * Checks AppIconSwitcher's holiday rules in two ways. The first is getIconForDate's answer on the
 * first and last day of each holiday and on the days either side. The second is what
 * applyHolidayIcon leaves on the launcher aliases as the package manager reports them. The alias
 * tests first set alias states through the same package manager to stand for what an earlier run
 * left, then read them back through state() or MainActivityTest.launcherAliases.
 */
package com.talneza.app;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppIconSwitcherTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PackageManager pm = context.getPackageManager();

    /**
     * Builds a date in the Asia/Shanghai zone with clear() dropping the time of day, and shifts
     * the 1-based month to Calendar's 0-based one, so day(2026, 11, 5) is November 5.
     */
    private static Calendar day(int year, int month1to12, int day) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        cal.clear();
        cal.set(year, month1to12 - 1, day);
        return cal;
    }

    /**
     * Aliases are components under the app's package, so "IconCny" becomes
     * com.talneza.app.IconCny.
     */
    private ComponentName alias(String name) {
        return new ComponentName(context, "com.talneza.app." + name);
    }

    private int state(String name) {
        return pm.getComponentEnabledSetting(alias(name));
    }

    @Test
    public void eachRuleHoldsFromItsFirstToItsLastDay() {
        // Spring Festival 2027 is Feb 6: from Jan 30 to Feb 21.
        assertEquals("IconDefault", AppIconSwitcher.getIconForDate(2027, 1, 29));
        assertEquals("IconCny", AppIconSwitcher.getIconForDate(2027, 1, 30));
        assertEquals("IconCny", AppIconSwitcher.getIconForDate(2027, 2, 21));
        assertEquals("IconDefault", AppIconSwitcher.getIconForDate(2027, 2, 22));
        // The New Year rule crosses the year, running from Dec 24 to Jan 3 of the next year.
        assertEquals("IconDefault", AppIconSwitcher.getIconForDate(2026, 12, 23));
        assertEquals("IconNewYear", AppIconSwitcher.getIconForDate(2026, 12, 24));
        assertEquals("IconNewYear", AppIconSwitcher.getIconForDate(2027, 1, 3));
        assertEquals("IconDefault", AppIconSwitcher.getIconForDate(2027, 1, 4));
        assertEquals("IconDefault", AppIconSwitcher.getIconForDate(2026, 10, 31));
        assertEquals("IconDouble11", AppIconSwitcher.getIconForDate(2026, 11, 1));
        assertEquals("IconDouble11", AppIconSwitcher.getIconForDate(2026, 11, 12));
        assertEquals("IconDefault", AppIconSwitcher.getIconForDate(2026, 11, 13));
    }

    @Test
    public void holidayTurnsItsAliasOnAndTheOthersOff() {
        pm.setComponentEnabledSetting(alias("IconNewYear"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        AppIconSwitcher.applyHolidayIcon(context, day(2026, 11, 5));
        assertEquals(List.of("IconDouble11"), MainActivityTest.launcherAliases(context));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("IconDefault"));
    }

    @Test
    public void ordinaryDayBringsDefaultBackOnlyAfterAHoliday() {
        AppIconSwitcher.applyHolidayIcon(context, day(2026, 6, 1));
        // With nothing set before, an ordinary day leaves all four aliases in the DEFAULT state,
        // so no setting is written.
        for (String name : new String[] {"IconDefault", "IconCny", "IconNewYear", "IconDouble11"}) {
            assertEquals(name, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state(name));
        }

        // Sets the state a Spring Festival run leaves (default off, Cny on); the ordinary day must
        // then turn the default back on and Cny off.
        pm.setComponentEnabledSetting(alias("IconDefault"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        pm.setComponentEnabledSetting(alias("IconCny"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        AppIconSwitcher.applyHolidayIcon(context, day(2026, 6, 1));
        assertEquals(List.of("IconDefault"), MainActivityTest.launcherAliases(context));
    }
}
