package com.talneza.app;

public abstract class AlertResources {
    // Drawable resource id used as the notification icon.
    public static int smallIconResId = 2131230864;
}
