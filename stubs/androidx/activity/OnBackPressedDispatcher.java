// Stand-in for androidx.activity's OnBackPressedDispatcher: hands Back to the newest enabled
// callback, else to the activity's own Back.
package androidx.activity;

import android.app.Activity;

import java.util.ArrayDeque;
import java.util.Iterator;

public final class OnBackPressedDispatcher {
    private final Runnable fallback;
    private final ArrayDeque<OnBackPressedCallback> callbacks = new ArrayDeque<>();

    public OnBackPressedDispatcher(Runnable fallback) {
        this.fallback = fallback;
    }

    /** The callback lives as long as owner, whose dispatcher this is. */
    public void addCallback(Activity owner, OnBackPressedCallback callback) {
        callbacks.add(callback);
    }

    public void onBackPressed() {
        for (Iterator<OnBackPressedCallback> newest = callbacks.descendingIterator(); newest.hasNext(); ) {
            OnBackPressedCallback callback = newest.next();
            if (callback.isEnabled()) {
                callback.handleOnBackPressed();
                return;
            }
        }
        fallback.run();
    }
}
