package com.talneza.app;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test-only: Robolectric's WebView with the page's side played by the test. Each load finishes as
 * a page would, and the page scripts are answered from the pages set in {@link #pages}.
 */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    /** A page's content, and what its check for a person at the keyboard answers. */
    static final class Page {
        final String title;
        final String text;
        final JSONArray links = new JSONArray();
        boolean challenge;
        String verdict;
        /** Still loading: its load never finishes. */
        boolean loading;

        Page(String title, String text) {
            this.title = title;
            this.text = text;
            verdict = text.isEmpty() ? "empty" : "ready";
        }

        Page link(String href, String label) throws Exception {
            links.put(new JSONObject().put("href", href).put("text", label));
            return this;
        }
    }

    /** Pages by URL; any other URL is a blank page. */
    static final Map<String, Page> pages = new HashMap<>();

    @RealObject private WebView view;
    private int progress;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        pushEntryToHistory(url);
        progress = 10;
        if (pages.containsKey(url) && pages.get(url).loading) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (wasDestroyCalled()) return;
            progress = 100;
            getWebViewClient().onPageFinished(view, url);
        });
    }

    @Implementation
    protected int getProgress() {
        return progress;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        Page page = pages.getOrDefault(getUrl(), new Page("", ""));
        String answer;
        try {
            if (script.contains("'person'")) {
                answer = JSONObject.quote(page.verdict);
            } else if (script.contains("a[href]")) {
                answer = new JSONObject().put("url", getUrl()).put("title", page.title).put("text", "\n" + page.text)
                    .put("links", page.links).put("challenge", page.challenge).toString();
            } else {
                answer = String.valueOf(page.text.length());
            }
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(answer));
    }
}
