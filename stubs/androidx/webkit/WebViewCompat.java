// Stand-in for androidx.webkit's WebViewCompat. This host's WebView has no profiles, so, as on a
// device whose WebView lacks the feature, setProfile throws.
package androidx.webkit;

import android.webkit.WebView;

public final class WebViewCompat {
    private WebViewCompat() {}

    public static void setProfile(WebView webView, String profileName) {
        throw new UnsupportedOperationException("This WebView does not support profiles");
    }
}
