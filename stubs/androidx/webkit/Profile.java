// Stand-in for androidx.webkit's Profile: a WebView profile with its own cookies and storage.
package androidx.webkit;

import android.webkit.CookieManager;
import android.webkit.WebStorage;

public interface Profile {
    CookieManager getCookieManager();

    WebStorage getWebStorage();
}
