package com.talneza.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Switches the launcher icon alias based on holidays:
 * - IconCny      → around the Spring Festival (7 days before to 15 days after)
 * - IconNewYear  → Dec 24 to Jan 3
 * - IconDouble11 → Nov 1 to Nov 12
 * - IconDefault  → any other day
 */
abstract class AppIconSwitcher {

    private static final String[] iconAliases = {
        "IconDefault", "IconCny", "IconNewYear", "IconDouble11"
    };

    // Lunar New Year (Spring Festival) dates, year -> {year, month(1-12), day}
    private static final int[][] springFestivalDates = {
        {2026, 2, 17}, {2027, 2, 6},  {2028, 1, 26},
        {2029, 2, 13}, {2030, 2, 3},  {2031, 1, 23},
        {2032, 2, 11}, {2033, 1, 31}, {2034, 2, 19},
        {2035, 2, 8},  {2036, 1, 28}, {2037, 2, 15},
        {2038, 2, 4},  {2039, 1, 24}, {2040, 2, 12}
    };

    /** Enables the icon alias for today's date (Asia/Shanghai) and turns the other aliases off. */
    static void applyHolidayIcon(Context context) {
        applyHolidayIcon(context, Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai")));
    }

    /** Enables the icon alias for the date of cal and turns the other aliases off. */
    static void applyHolidayIcon(Context context, Calendar cal) {
        try {
            String iconName = getIconForDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
            PackageManager pm = context.getPackageManager();
            String pkg = context.getPackageName();

            ComponentName target = new ComponentName(pkg, pkg + "." + iconName);
            if (pm.getComponentEnabledSetting(target) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                || (iconName.equals("IconDefault") && shouldKeepDefaultIcon(pm, pkg))
            ) return;

            pm.setComponentEnabledSetting(target, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            for (String alias : iconAliases) {
                if (!alias.equals(iconName)) {
                    pm.setComponentEnabledSetting(
                        new ComponentName(pkg, pkg + "." + alias),
                        alias.equals("IconDefault") ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                        PackageManager.DONT_KILL_APP
                    );
                }
            }
        } catch (Exception ignored) {}
    }

    /** Returns true if no holiday alias is enabled and IconDefault is not disabled. */
    private static boolean shouldKeepDefaultIcon(PackageManager pm, String pkg) {
        for (String alias : iconAliases) {
            if (!alias.equals("IconDefault")
                && pm.getComponentEnabledSetting(new ComponentName(pkg, pkg + "." + alias))
                    == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                return false;
            }
        }
        int state = pm.getComponentEnabledSetting(new ComponentName(pkg, pkg + ".IconDefault"));
        return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    /** Determines which icon alias to use for the given date. */
    static String getIconForDate(int year, int month1to12, int day) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        cal.clear();
        cal.set(year, month1to12 - 1, day);

        for (int[] sf : springFestivalDates) {
            if (sf[0] == year) {
                Calendar start = (Calendar) cal.clone();
                start.set(sf[0], sf[1] - 1, sf[2]);
                start.add(Calendar.DATE, -7);
                Calendar end = (Calendar) cal.clone();
                end.set(sf[0], sf[1] - 1, sf[2]);
                end.add(Calendar.DATE, 15);
                if (!cal.before(start) && !cal.after(end)) return "IconCny";
            }
        }

        if ((month1to12 == 12 && day >= 24) || (month1to12 == 1 && day <= 3)) return "IconNewYear";
        if (month1to12 == 11 && day >= 1 && day <= 12) return "IconDouble11";
        return "IconDefault";
    }
}
