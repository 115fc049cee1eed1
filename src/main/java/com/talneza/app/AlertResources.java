package com.talneza.app;

public abstract class AlertResources {
    // Drawable resource id used as the notification icon.
    public static int smallIconResId = R.drawable.ic_stat_alert;
}
