// Stand-in for androidx.core's ViewCompat: insets handling through the View's own listener.
package androidx.core.view;

import android.view.View;

public final class ViewCompat {
    private ViewCompat() {}

    public static void setOnApplyWindowInsetsListener(View view, OnApplyWindowInsetsListener listener) {
        view.setOnApplyWindowInsetsListener((target, insets) ->
            listener.onApplyWindowInsets(target, new WindowInsetsCompat(insets)).toWindowInsets());
    }

    public static void requestApplyInsets(View view) {
        view.requestApplyInsets();
    }
}
