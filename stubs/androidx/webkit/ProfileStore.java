// Stand-in for androidx.webkit's ProfileStore. This host's WebView has no profiles, so, as on a
// device whose WebView lacks the feature, getInstance throws.
package androidx.webkit;

public interface ProfileStore {
    static ProfileStore getInstance() {
        throw new UnsupportedOperationException("This WebView does not support profiles");
    }

    Profile getOrCreateProfile(String name);
}
