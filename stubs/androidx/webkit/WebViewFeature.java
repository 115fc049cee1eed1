// Stand-in for androidx.webkit's WebViewFeature: this host's WebView supports none of the
// optional features asked about (WebView profiles).
package androidx.webkit;

public final class WebViewFeature {
    private WebViewFeature() {}

    public static boolean isSupported(String feature) {
        return false;
    }
}
