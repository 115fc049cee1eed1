/*
 * Shows supported shopping platforms in a full-screen native overlay above the app and returns
 * what their pages contain to the JavaScript side. Each platform id has one ShopState in the shops
 * map. That state holds a visible primary WebView, where the person signs in, and a hidden worker
 * WebView that loads requested URLs. Every view operation is posted to the main-thread Handler
 * created in load(), so load() must run before any plugin method. Page reads always go through
 * settle and then read: the page's text length is polled until it is stable, and then the READER
 * script collects text, links and a challenge flag. Loads are tracked in waiters until the
 * WebViewClient, a later load of the same view or a timeout resolves them. Photo downloads run
 * on a small thread pool.
 */
package com.talneza.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.Profile;
import androidx.webkit.ProfileStore;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Opens supported shopping platforms in WebViews and reads their pages. Where WebView profiles
 * are supported, each platform keeps its login session in its own profile.
 */
@CapacitorPlugin(name = "ShopImport")
public class ShopImportPlugin extends Plugin {
    private static final int MAX_TEXT = 300_000;
    private static final int MAX_LINKS = 900;
    /**
     * After this delay, loadAndWait resolves on its own and judges the load by the view's progress
     * alone.
     */
    private static final long LOAD_TIMEOUT_MS = 25_000L;
    /**
     * Minimum spacing between visit loads on one platform; visit adds a random 0 to 1199 ms on
     * top.
     */
    private static final long MIN_GAP_MS = 1_600L;
    /**
     * Three mebibytes (3 × 1,048,576 bytes); a photo larger than this is rejected with "size".
     */
    private static final int MAX_IMAGE_BYTES = 3_145_728;
    /**
     * Used for both the connect timeout and the read timeout of each image request.
     */
    private static final int IMAGE_TIMEOUT_MS = 12_000;
    /**
     * Reads the top document and at most eight more iframe documents; the loop stops once nine are
     * collected. An iframe whose contentDocument throws is skipped. Each document contributes at
     * most 300,000 characters of text, and the joined text is cut to 600,000. Only http(s) links
     * are kept, 900 in total across all documents. Each link gets a label of up to 160 characters,
     * and a photo taken from lazy-load attributes, where "//" addresses get an https prefix.
     * challenge is true when any document holds one of the listed captcha or slider elements.
     */
    private static final String READER = "(() => {"
        + "const docs=[document];try{for(const f of document.querySelectorAll('iframe')){if(docs.length>8)break;"
        + "try{const d=f.contentDocument;if(d&&d.body)docs.push(d);}catch(e){}}}catch(e){}"
        + "let text='';const links=[];let challenge=false;"
        + "for(const d of docs){text+='\\n'+((d.body&&d.body.innerText)||'').slice(0," + MAX_TEXT + ");"
        + "for(const a of d.querySelectorAll('a[href]')){if(links.length>=" + MAX_LINKS + ")break;"
        + "const href=a.href||'';if(!/^https?:/i.test(href))continue;"
        + "const im=a.querySelector('img');const t=((a.innerText||a.title||a.getAttribute('aria-label')"
        + "||(im&&im.alt)||'')+'').replace(/\\s+/g,' ').trim().slice(0,160);"
        + "let img='';if(im)img=String(im.currentSrc||im.getAttribute('data-src')||im.getAttribute('data-ks-lazyload')||im.getAttribute('data-original')||im.src||'');"
        + "if(img&&img.slice(0,2)==='//')img='https:'+img;const it={href:href.slice(0,2048),text:t};"
        + "if(/^https?:/i.test(img))it.img=img.slice(0,1024);links.push(it);}"
        + "challenge=challenge||!!d.querySelector('#nc_1_n1z, .nc_iconfont, #baxia-dialog-content, .baxia-dialog, iframe[src*=\"captcha\"], .geetest_panel, [class*=\"slider-captcha\"], [id*=\"captcha\"]');}"
        + "return {url:location.href,title:document.title||'',text:text.slice(0,600000),links:links,challenge:challenge};"
        + "})()";
    // Page needs a person at the keyboard (SMS code / captcha / sign-in form).
    private static final String NEEDS_PERSON = "(() => {const vis=e=>{if(!e)return false;const r=e.getBoundingClientRect();const st=getComputedStyle(e);return r.width>0&&r.height>0&&st.visibility!=='hidden'&&st.display!=='none';};"
        + "let form=false;for(const i of document.querySelectorAll('input[type=password],input[type=tel],input[autocomplete=one-time-code],input[name*=phone i],input[name*=mobile i]')){if(vis(i)){form=true;break;}}"
        + "const challenge=!!document.querySelector('#nc_1_n1z, .nc_iconfont, #baxia-dialog-content, .baxia-dialog, iframe[src*=\"captcha\"], .geetest_panel, [class*=\"slider-captcha\"]');"
        + "const len=((document.body&&document.body.innerText)||'').length;"
        + "return (form||challenge)?'person':(len>40?'ready':'empty');})()";
    /**
     * Returns a number as text; settle parses it and treats anything unparsable as 0.
     */
    private static final String TEXT_LENGTH = "((document.body&&document.body.innerText)||'').length";

    /**
     * Insertion order is kept, so platforms() always lists ids in this order. These keys are the
     * only ids any plugin method accepts.
     */
    private static final Map<String, PlatformConfig> PLATFORMS = new LinkedHashMap<>();
    static {
        // The first argument is the order-list URL, loaded into a new primary view and sent as the
        // Referer for photos. The rest are the host suffixes that visit and sign-out are limited
        // to.
        PLATFORMS.put("taobao", new PlatformConfig("https://main.m.taobao.com/olist/index.html?tabCode=waitConfirm", "taobao.com", "tmall.com"));
        PLATFORMS.put("pinduoduo", new PlatformConfig("https://mobile.yangkeduo.com/orders.html?type=3", "yangkeduo.com", "pinduoduo.com"));
        PLATFORMS.put("1688", new PlatformConfig("https://trade.1688.com/order/buyer_order_list.htm?tradeStatus=waitbuyerreceive", "1688.com"));
        PLATFORMS.put("jd", new PlatformConfig("https://wqs.jd.com/order/orderlist_merge.shtml?tab=3", "jd.com"));
    }

    /**
     * Immutable per-platform settings, shared by all calls through PLATFORMS.
     */
    private static final class PlatformConfig {
        final String ordersUrl;
        /**
         * hostMatches accepts a host equal to one of these suffixes or ending in "." plus the
         * suffix.
         */
        final String[] hostSuffixes;

        PlatformConfig(String ordersUrl, String... hostSuffixes) {
            this.ordersUrl = ordersUrl;
            this.hostSuffixes = hostSuffixes;
        }
    }

    // Hosts from which product photos may be fetched — see isImageUrl.
    private static final String[] IMAGE_HOSTS = new String[] {
        "alicdn.com", "taobaocdn.com", "tbcdn.cn", "pddpic.com", "yangkeduo.com", "360buyimg.com"
    };

    /**
     * Per-platform runtime state. entry creates it lazily, and it stays in shops after
     * destroyShop, which only nulls the views.
     */
    private static final class ShopState {
        /**
         * The primary view sits in viewHost while its shop is active; the worker view sits in the
         * invisible workerHost and serves visit.
         */
        WebView primaryView;
        WebView workerView;
        /**
         * Wall-clock time at which the last visit load started; 0 before the first one, which
         * makes the first wait negative and therefore immediate.
         */
        long lastVisitMillis;
        /**
         * Rewritten by createView every time either view is built, so it reflects the view created
         * most recently.
         */
        boolean isolatedProfile;
        // A login page was seen; once sign-in completes, the order list is loaded.
        boolean loginRequired;
        /**
         * ordersPending means a fresh view or a finished sign-in is waiting for the order list.
         * settled is set once the overlay has been auto-hidden for that wait, so it hides only
         * once.
         */
        boolean ordersPending;
        boolean settled;
    }

    /**
     * Created in load(); every UI and WebView step below runs through it on the main thread.
     */
    private Handler main;
    private FrameLayout overlay;
    private FrameLayout viewHost;
    private FrameLayout workerHost;
    private LinearLayout toolbar;
    private TextView titleView;
    private TextView hostView;
    private ProgressBar progress;
    private TextView closeButton;
    private TextView readButton;
    private OnBackPressedCallback backCallback;
    /**
     * Id of the shop whose primary view is shown in viewHost; destroyShop sets it back to null.
     */
    private String activeId;
    /**
     * Kept across calls: open overwrites these labels, and showShop picks one of them for the read
     * button.
     */
    private String readLabel = "Read shipments";
    private String continueLabel = "Continue";
    private final Map<String, ShopState> shops = new HashMap<>();
    /**
     * One pending load callback per view. A later loadAndWait on the same view fails the entry it
     * replaces, and the timeout only fires for the entry it registered.
     */
    private final Map<WebView, LoadCallback> waiters = new HashMap<>();
    private final Random random = new Random();
    // Product-photo fetches run off the UI thread (data URLs come back to the page).
    private final ExecutorService images = Executors.newFixedThreadPool(3);

    @Override
    public void load() {
        // Must exist before any plugin method runs, because all of them post work through it.
        main = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void handleOnDestroy() {
        // If load() never ran, no view can exist. Each shop is destroyed in its own try, so a
        // failure in one does not stop the others.
        if (main != null) {
            for (String id : shops.keySet().toArray(new String[0])) {
                try { destroyShop(id); } catch (Throwable ignored) {}
            }
        }
        // Interrupts running photo downloads and drops queued ones.
        images.shutdownNow();
        super.handleOnDestroy();
    }

    /**
     * Replies with { platforms: [...ids], isolated }, where isolated tells whether each platform
     * can get its own WebView profile.
     */
    @PluginMethod
    public void platforms(PluginCall call) {
        JSObject reply = new JSObject();
        JSONArray ids = new JSArray();
        for (String id : PLATFORMS.keySet()) ids.put(id);
        reply.put("platforms", ids);
        reply.put("isolated", profilesSupported());
        call.resolve(reply);
    }

    /**
     * The id and the option strings are checked on the calling thread; all view work happens on
     * the main thread. Any exception there resolves { ok: false, error: "open" } rather than
     * rejecting the call.
     */
    @PluginMethod
    public void open(PluginCall call) {
        final String id = call.getString("id");
        if (id == null || !PLATFORMS.containsKey(id)) { call.resolve(result(false)); return; }
        final String title = stringOption(call, "title", id, 60);
        // Stored in fields, so labels from an earlier open also apply to later show and visit
        // calls.
        readLabel = stringOption(call, "readLabel", readLabel, 40);
        continueLabel = stringOption(call, "continueLabel", continueLabel, 40);
        final String closeLabel = stringOption(call, "closeLabel", "Close", 40);
        // getBoolean may return null; Boolean.TRUE.equals turns that into false.
        final boolean rtl = Boolean.TRUE.equals(call.getBoolean("rtl", false));
        final boolean paused = Boolean.TRUE.equals(call.getBoolean("paused", false));
        main.post(() -> {
            try {
                ensureOverlay();
                overlay.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
                titleView.setText(title);
                closeButton.setContentDescription(closeLabel);
                // With a null URL, a new view loads the order list, and an existing view keeps its
                // current page.
                showShop(id, null, paused);
                call.resolve(result(true));
            } catch (Throwable error) {
                call.resolve(failure("open"));
            }
        });
    }

    /**
     * Only brings an existing primary view back on screen; it never creates one and resolves
     * ok:false when there is none.
     */
    @PluginMethod
    public void show(PluginCall call) {
        final String id = call.getString("id");
        final boolean paused = Boolean.TRUE.equals(call.getBoolean("paused", false));
        if (id == null || !PLATFORMS.containsKey(id)) { call.resolve(result(false)); return; }
        main.post(() -> {
            ShopState state = shops.get(id);
            if (state == null || state.primaryView == null) { call.resolve(result(false)); return; }
            showShop(id, null, paused);
            call.resolve(result(true));
        });
    }

    /**
     * Waits for the primary view's text to settle, then resolves { ok, snapshot }; the error is
     * "closed" when no view exists and "read" when the script cannot run.
     */
    @PluginMethod
    public void snapshot(PluginCall call) {
        final String id = call.getString("id");
        if (id == null || !PLATFORMS.containsKey(id)) { call.resolve(failure("denied")); return; }
        main.post(() -> {
            ShopState state = shops.get(id);
            if (state == null || state.primaryView == null) { call.resolve(failure("closed")); return; }
            WebView view = state.primaryView;
            settle(view, () -> read(view, snapshot -> {
                if (snapshot == null) { call.resolve(failure("read")); return; }
                JSObject reply = result(true);
                reply.put("snapshot", snapshot);
                call.resolve(reply);
            }));
        });
    }

    /**
     * Destroys both views; the ShopState stays, so lastVisitMillis still spaces the next visit.
     */
    @PluginMethod
    public void close(PluginCall call) {
        final String id = call.getString("id");
        if (id == null || !PLATFORMS.containsKey(id)) { call.resolve(result(false)); return; }
        main.post(() -> {
            destroyShop(id);
            call.resolve(result(true));
        });
    }

    @PluginMethod
    public void signOut(PluginCall call) {
        final String id = call.getString("id");
        if (id == null || !PLATFORMS.containsKey(id)) { call.resolve(result(false)); return; }
        // An isolated profile is cleared whole; in the shared profile only this platform's
        // cookies and site storage are removed.
        main.post(() -> {
            ShopState state = shops.get(id);
            // With no state, the platform has not been opened since the plugin loaded, so the
            // choice falls back to whether createView would have used a profile.
            boolean isolated = (state != null ? state.isolatedProfile : profilesSupported());
            // Destroying first hides the overlay if this shop is shown and fails any pending load
            // before its data is removed.
            destroyShop(id);
            try {
                if (isolated) {
                    // Same profile name that createView attached, so this clears exactly that
                    // profile.
                    Profile profile = ProfileStore.getInstance().getOrCreateProfile(profileName(id));
                    profile.getCookieManager().removeAllCookies(null);
                    profile.getCookieManager().flush();
                    profile.getWebStorage().deleteAllData();
                } else {
                    clearShared(id);
                }
            } catch (Throwable ignored) {}
            call.resolve(result(true));
        });
    }

    /**
     * Loads a URL of the platform's own hosts in the hidden worker view and replies with its
     * snapshot. Calls are spaced by waiting until MIN_GAP_MS plus a random delay have passed since
     * the previous visit.
     */
    @PluginMethod
    public void visit(PluginCall call) {
        final String id = call.getString("id");
        final String url = call.getString("url");
        if (id == null || !PLATFORMS.containsKey(id)) { call.resolve(failure("denied")); return; }
        if (!isPlatformUrl(id, url)) { call.resolve(failure("host")); return; }
        main.post(() -> {
            ShopState state = entry(id);
            // Example: last visit at 10,000 ms, now 10,500 ms, random 300 → 10,000 + 1,600 + 300 −
            // 10,500 = 1,400 ms of wait. A negative result is clamped to 0 below.
            long wait = state.lastVisitMillis + MIN_GAP_MS + random.nextInt(1_200) - System.currentTimeMillis();
            // The start is reserved now, so a visit queued before this load starts waits behind it.
            state.lastVisitMillis = System.currentTimeMillis() + Math.max(0L, wait);
            main.postDelayed(() -> {
                // Stamped again when the delayed task starts, before the load, so the gap is
                // measured between load starts; a later reservation is kept.
                state.lastVisitMillis = Math.max(state.lastVisitMillis, System.currentTimeMillis());
                WebView view;
                try { view = worker(id); } catch (Throwable e) { call.resolve(failure("load")); return; }
                // A false result comes from a main-frame error, a render-process crash,
                // destruction of the shop, a later visit's load in the same view, or a timeout
                // with progress under 60.
                loadAndWait(view, url, loaded -> {
                    if (!loaded) { call.resolve(failure("load")); return; }
                    settle(view, () -> read(view, snapshot -> {
                        if (snapshot == null) { call.resolve(failure("read")); return; }
                        // A login page or a captcha also opens that same URL in the visible view,
                        // in paused mode so the button shows continueLabel. The snapshot is still
                        // returned so the caller can see why.
                        if (snapshot.optBoolean("loginPage") || snapshot.optBoolean("challenge")) showShop(id, url, true);
                        JSObject reply = result(true);
                        reply.put("snapshot", snapshot);
                        call.resolve(reply);
                    }));
                });
            }, Math.max(0L, wait));
        });
    }

    /**
     * Fetches a product photo from an allowed image host and returns it as a data URL.
     * Redirects are followed for at most four requests, each target checked again; only
     * supported image types up to the size limit are returned.
     */
    @PluginMethod
    public void image(PluginCall call) {
        final String id = call.getString("id");
        final String url = call.getString("url");
        if (id == null || !PLATFORMS.containsKey(id)) {
            call.resolve(failure("denied"));
            return;
        }
        if (!isImageUrl(url)) {
            call.resolve(failure("host"));
            return;
        }
        // The platform's order-list URL is sent as the Referer of every request in this fetch.
        final String referer = PLATFORMS.get(id).ordersUrl;
        // Computed on the calling thread, before the background task starts.
        final String userAgent = browserUA();
        images.execute(() -> {
            String current = url;
            // At most four requests, the first plus up to three redirects; if the fourth answer is
            // another redirect, the loop ends and the fetch fails with "load".
            for (int hop = 0; hop < 4; hop++) {
                // Checked again on each hop, so a redirect to plain http or to a host outside
                // IMAGE_HOSTS fails with "host".
                if (!isImageUrl(current)) { call.resolve(failure("host")); return; }
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(current).openConnection();
                    // Redirects are handled by hand so that each target passes isImageUrl before
                    // it is requested.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(IMAGE_TIMEOUT_MS);
                    connection.setReadTimeout(IMAGE_TIMEOUT_MS);
                    connection.setRequestProperty("Referer", referer);
                    connection.setRequestProperty("User-Agent", userAgent);
                    connection.setRequestProperty("Accept", "image/avif,image/webp,image/png,image/jpeg,*/*;q=0.5");
                    int status = connection.getResponseCode();
                    if (status >= 300 && status < 400) {
                        String location = connection.getHeaderField("Location");
                        connection.disconnect();
                        // A redirect without a Location header leaves the loop and ends in "load".
                        if (location == null) break;
                        current = new URL(new URL(current), location).toString();
                        continue;
                    }
                    // Any other non-redirect status, such as 404 or 206, is treated as a failed
                    // load.
                    if (status != 200) { call.resolve(failure("load")); return; }
                    // "image/JPEG; charset=x" becomes "image/jpeg". A missing content type becomes
                    // the text "null" through String.valueOf and fails the check below.
                    String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase();
                    if (!type.matches("image/(jpeg|png|webp|gif|avif)")) {
                        call.resolve(failure("type"));
                        return;
                    }
                    InputStream stream = connection.getInputStream();
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[16_384];
                    int read;
                    // read returns -1 at the end of the stream, which ends the loop.
                    while ((read = stream.read(chunk)) > 0) {
                        buffer.write(chunk, 0, read);
                        // Checked after every chunk: a body of exactly 3,145,728 bytes is
                        // accepted, and the first byte past that aborts with "size".
                        if (buffer.size() > MAX_IMAGE_BYTES) {
                            stream.close();
                            call.resolve(failure("size"));
                            return;
                        }
                    }
                    stream.close();
                    // An empty 200 body is reported as "size", not as success.
                    if (buffer.size() == 0) { call.resolve(failure("size")); return; }
                    JSObject reply = result(true);
                    // NO_WRAP keeps the Base64 on one line, so the data URL contains no line
                    // breaks.
                    reply.put("dataUrl", "data:" + type + ";base64,"
                        + Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP));
                    call.resolve(reply);
                    return;
                } catch (Throwable error) {
                    call.resolve(failure("load"));
                    return;
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
            call.resolve(failure("load"));
        });
    }

    /**
     * Requires https, at most 2,048 characters, and a host equal to or under one of IMAGE_HOSTS.
     */
    static boolean isImageUrl(String url) {
        if (url == null || url.length() > 2048) return false;
        try {
            Uri uri = Uri.parse(url);
            return "https".equals(uri.getScheme()) && hostMatches(uri.getHost(), IMAGE_HOSTS);
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Same rules as isImageUrl, applied to the given platform's host suffixes; an unknown platform
     * id gives false.
     */
    static boolean isPlatformUrl(String platformId, String url) {
        PlatformConfig config = PLATFORMS.get(platformId);
        if (config == null || url == null || url.length() > 2048) return false;
        try {
            Uri uri = Uri.parse(url);
            return "https".equals(uri.getScheme()) && hostMatches(uri.getHost(), config.hostSuffixes);
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * The whole host must match: "login.example.com" and "a.passport.example.com" pass,
     * "mylogin.example.com" does not. The path test passes "/member/login.htm" and "/signin/" but
     * not "/loginx".
     */
    static boolean isLoginUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
            String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
            return host.matches("(^|.*\\.)(login|passport|havanalogin|plogin)\\..*")
                || path.matches(".*/(login|signin|passport)(\\.|/|$).*");
        } catch (Exception error) {
            return false;
        }
    }

    /** True when the URL has the same host and path as this platform's order list. */
    static boolean isOrdersPage(String platformId, String url) {
        // The query is ignored, so the order list with a different tab parameter still counts;
        // host and path compare without case.
        PlatformConfig config = PLATFORMS.get(platformId);
        if (config == null || url == null) return false;
        try {
            Uri orders = Uri.parse(config.ordersUrl);
            Uri now = Uri.parse(url);
            String orderHost = orders.getHost() == null ? "" : orders.getHost().toLowerCase();
            String nowHost = now.getHost() == null ? "" : now.getHost().toLowerCase();
            String orderPath = orders.getPath() == null ? "" : orders.getPath().toLowerCase();
            String nowPath = now.getPath() == null ? "" : now.getPath().toLowerCase();
            return orderHost.equals(nowHost) && orderPath.equals(nowPath);
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * A null snapshot means the reader script could not be started on the view.
     */
    private interface ReadCallback {
        void onRead(JSObject snapshot);
    }

    /**
     * Called once per loadAndWait call, through the wrapper built there.
     */
    private interface LoadCallback {
        void onResult(boolean success);
    }

    /**
     * Builds a WebView for one shop. Where profiles are supported, it is attached to that shop's
     * named profile right after construction, before anything loads. The view is then configured
     * and gets permission and navigation handlers shared by the primary and worker views.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private WebView createView(String id, ShopState state) {
        WebView view = new WebView(getActivity());
        boolean profiled = false;
        if (profilesSupported()) {
            try {
                ProfileStore.getInstance().getOrCreateProfile(profileName(id));
                WebViewCompat.setProfile(view, profileName(id));
                profiled = true;
            } catch (Throwable ignored) {}
        }
        // Stays false when profiles are unsupported or attaching fails, so cookies then come from
        // the shared CookieManager.
        state.isolatedProfile = profiled;
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setGeolocationEnabled(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Browser user agent without the WebView markers (see browserUA).
        settings.setUserAgentString(browserUA());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) settings.setSafeBrowsingEnabled(true);
        // Read after isolatedProfile is set, so an attached profile gets its own cookie manager.
        CookieManager cookies = cookiesFor(id, state);
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(view, true);
        view.setBackgroundColor(Color.WHITE);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setOnTouchListener((target, event) -> {
            // Touching the page gives it focus so its fields can take keyboard input.
            int action = event.getActionMasked();
            if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP)
                && !target.hasFocus()) target.requestFocus();
            // Returning false lets the WebView handle the touch itself after focus is requested.
            return false;
        });
        // Downloads are ignored: the listener does nothing.
        view.setDownloadListener((downloadUrl, userAgent, disposition, mime, length) -> {});
        view.setWebChromeClient(new WebChromeClient() {
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Geolocation is refused, and the refusal is not remembered, so the page is asked
                // again next time.
                callback.invoke(origin, false, false);
            }
            @Override public void onPermissionRequest(PermissionRequest request) {
                request.deny();
            }
            @Override public void onProgressChanged(WebView sender, int value) {
                // Only the primary view drives the progress bar; worker loads never show it.
                if (progress != null && sender == state.primaryView) {
                    progress.setProgress(value);
                    progress.setVisibility(value >= 100 ? View.INVISIBLE : View.VISIBLE);
                }
            }
            @Override public void onReceivedTitle(WebView sender, String title) {
                // A title change also refreshes the host line, which follows in-page navigations
                // of the shown shop.
                if (sender == state.primaryView && hostView != null && id.equals(activeId)) updateHost(sender.getUrl());
            }
        });
        view.setWebViewClient(new WebViewClient() {
            // Only a page at 100 % progress resolves a pending load as success.
            private void finishIfLoaded(WebView webView) {
                if (webView.getProgress() >= 100) finishWait(webView, true);
            }
            @Override public void onPageFinished(WebView webView, String url) {
                if (webView == state.primaryView && id.equals(activeId)) updateHost(url);
                if (webView == state.primaryView) afterVisiblePage(id, state, url);
                // onPageFinished can fire for intermediate pages, so the check waits 350 ms and
                // then needs full progress. Otherwise the waiter stays for a later finish or the
                // timeout.
                main.postDelayed(() -> finishIfLoaded(webView), 350);
            }
            @Override public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                // Errors of subresources are ignored; only a failed main document fails the
                // pending load.
                if (request.isForMainFrame()) finishWait(webView, false);
            }
            // After a render-process crash, the waiter fails and the view is unlinked from its
            // state and destroyed. Returning true tells the system the app handled the crash. A
            // later open builds a new primary view.
            @Override public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
                finishWait(webView, false);
                if (state.primaryView == webView) {
                    detach(webView); state.primaryView = null;
                }
                if (state.workerView == webView) {
                    detach(webView); state.workerView = null;
                }
                try { webView.destroy(); } catch (Throwable ignored) {}
                return true;
            }
            @Override public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                // Only https navigation stays in the page; other schemes are blocked.
                return !"https".equalsIgnoreCase(request.getUrl().getScheme());
            }
        });
        return view;
    }

    /**
     * Creates the hidden worker view on first use and then reuses it. It needs the overlay because
     * workerHost lives inside it.
     */
    private WebView worker(String id) {
        ShopState state = entry(id);
        if (state.workerView != null) return state.workerView;
        ensureOverlay();
        state.workerView = createView(id, state);
        state.workerView.getSettings().setMediaPlaybackRequiresUserGesture(true);
        // The worker view never takes touch or focus, so it cannot take keyboard input from the
        // visible page; workerHost also blocks descendant focus.
        state.workerView.setOnTouchListener(null);
        state.workerView.setFocusable(false);
        state.workerView.setFocusableInTouchMode(false);
        // Sized to the full overlay, so pages lay out at screen size while staying invisible
        // behind the opaque stack.
        workerHost.addView(state.workerView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return state.workerView;
    }

    /**
     * Puts the shop's primary view into viewHost, creating it if needed, optionally loads a URL,
     * and shows the overlay. A non-null url reloads even an existing view, which visit relies on.
     */
    private void showShop(String id, String url, boolean paused) {
        ensureOverlay();
        ShopState state = entry(id);
        if (state.primaryView == null) {
            state.primaryView = createView(id, state);
            // The order list is only the default for a new view; an existing view with a null URL
            // stays where it is.
            if (url == null) url = PLATFORMS.get(id).ordersUrl;
            // A new view waits for the order list to become ready.
            state.ordersPending = true;
            state.settled = false;
        }
        if (state.primaryView.getParent() != viewHost) {
            // Takes another shop's view out of viewHost; that view stays alive in its own state.
            viewHost.removeAllViews();
            detach(state.primaryView);
            viewHost.addView(state.primaryView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        activeId = id;
        // paused selects the continue label; both labels only hide the overlay when tapped.
        readButton.setText(paused ? continueLabel : readLabel);
        if (url != null) state.primaryView.loadUrl(url);
        // Before the first load, getUrl() is still null, so the requested URL is shown instead.
        updateHost(state.primaryView.getUrl() != null ? state.primaryView.getUrl() : url);
        overlay.setVisibility(View.VISIBLE);
        overlay.bringToFront();
        // Adjusts the window's keyboard mode and blocks the app's own WebView before focus moves
        // to the shop page.
        holdKeyboardForShop(true);
        state.primaryView.requestFocus();
        ViewCompat.requestApplyInsets(overlay);
        // From now on, Back steps through the shop's history and hides the overlay when there is
        // none.
        backCallback.setEnabled(true);
    }

    /**
     * After each page finishes in the visible shop view: a login page marks a sign-in in
     * progress; once it is done, the order list is loaded; on the order list, the overlay hides
     * itself as soon as the page is ready and needs no person.
     */
    private void afterVisiblePage(String id, ShopState state, String url) {
        // Pages outside the platform's hosts are ignored, so a sign-in hosted elsewhere does not
        // set loginRequired.
        if (url == null || !isPlatformUrl(id, url)) return;
        if (isLoginUrl(url)) {
            state.loginRequired = true;
            return;
        }
        if (state.loginRequired) {
            // Sign-in finished: go on to the order list.
            state.loginRequired = false;
            state.ordersPending = true;
            state.settled = false;
            // Sign-in may land on some other platform page; only then is the order list loaded
            // explicitly.
            if (!isOrdersPage(id, url)) {
                state.primaryView.loadUrl(PLATFORMS.get(id).ordersUrl);
                return; // checked again when that page finishes
            }
        }
        // Settling can take up to about seven seconds, so the callback first checks that the same
        // view, the same shop and a visible overlay are still current.
        if (state.ordersPending && !state.settled && isOrdersPage(id, url)) {
            WebView view = state.primaryView;
            settle(view, () -> {
                if (state.primaryView != view || !id.equals(activeId) || overlay == null
                    || overlay.getVisibility() != View.VISIBLE) return;
                String current = view.getUrl();
                if (current == null || isLoginUrl(current) || !isOrdersPage(id, current)) return;
                // Hide only when no person is needed and the page has text.
                try {
                    // The script answers 'person' for a visible password, phone or one-time-code
                    // field or a captcha element, 'ready' for more than 40 characters of body
                    // text, and 'empty' otherwise. The result arrives JSON-quoted, so "\"ready\""
                    // becomes ready.
                    view.evaluateJavascript(NEEDS_PERSON, value -> {
                        String verdict = value == null ? "" : value.replace("\"", "").trim();
                        // Checking settled again stops a second overlapping settle from hiding
                        // twice.
                        if (!"ready".equals(verdict) || state.settled) return;
                        state.settled = true;
                        state.ordersPending = false;
                        hide("auto");
                    });
                } catch (Throwable ignored) {}
            });
        }
    }

    /**
     * Does nothing when the overlay is already hidden, so each showing sends at most one
     * shopAction event. The action is "auto", "close" or "read".
     */
    private void hide(String action) {
        if (overlay == null || overlay.getVisibility() != View.VISIBLE) return;
        try {
            InputMethodManager keyboard =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (keyboard != null) keyboard.hideSoftInputFromWindow(overlay.getWindowToken(), 0);
        } catch (Throwable ignored) {}
        // INVISIBLE, not GONE: the views stay laid out and keep their pages loaded.
        overlay.setVisibility(View.INVISIBLE);
        holdKeyboardForShop(false);
        backCallback.setEnabled(false);
        if (activeId != null) {
            JSObject event = new JSObject();
            event.put("id", activeId);
            event.put("action", action);
            // The event names the shop that was shown; after destroyShop clears activeId, later
            // hides send no event.
            notifyListeners("shopAction", event);
        }
    }

    /**
     * Null while no shop is shown; otherwise the window's soft-input mode from before the first
     * showing.
     */
    private Integer savedSoftInput;
    // Whether the app's own WebView was made unfocusable while a shop is shown.
    private boolean appViewBlocked;

    private void holdKeyboardForShop(boolean hold) {
        Activity activity = getActivity();
        if (activity == null) return;
        try {
            if (hold) {
                // Resize the window for the keyboard while a shop is shown; the previous
                // mode is restored when it is hidden.
                if (savedSoftInput == null)
                    savedSoftInput = activity.getWindow().getAttributes().softInputMode;
                // Only the adjust bits are replaced with ADJUST_RESIZE; the state bits of the
                // saved mode are kept.
                activity.getWindow().setSoftInputMode(
                    (savedSoftInput & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            } else if (savedSoftInput != null) {
                activity.getWindow().setSoftInputMode(savedSoftInput);
                savedSoftInput = null;
            }
        } catch (Throwable ignored) {}
        try {
            WebView appView = getBridge() != null ? getBridge().getWebView() : null;
            if (appView == null) return;
            // The app's WebView is made unfocusable so keystrokes reach the shop page; it is
            // restored only if this code blocked it.
            if (hold && !appViewBlocked) {
                appView.clearFocus();
                appView.setFocusable(false);
                appView.setFocusableInTouchMode(false);
                appViewBlocked = true;
            } else if (!hold && appViewBlocked) {
                appView.setFocusable(true);
                appView.setFocusableInTouchMode(true);
                appViewBlocked = false;
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Builds the overlay once, inside the activity's content view. A full-screen FrameLayout holds
     * workerHost at the back and, on top, an opaque stack of toolbar, divider, progress bar and
     * viewHost. It also registers the Back callback.
     */
    private void ensureOverlay() {
        if (overlay != null) return;
        AppCompatActivity activity = getActivity();
        overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(Color.WHITE);
        // Clickable, so touches on the overlay do not reach the app's views beneath it.
        overlay.setClickable(true);
        overlay.setFocusable(false);
        overlay.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        overlay.setVisibility(View.INVISIBLE);
        // The elevation draws the overlay above the app's other content.
        overlay.setElevation(dp(24));

        workerHost = new FrameLayout(activity);
        workerHost.setVisibility(View.INVISIBLE);
        workerHost.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        overlay.addView(workerHost, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout stack = new LinearLayout(activity);
        stack.setOrientation(LinearLayout.VERTICAL);
        stack.setBackgroundColor(Color.WHITE);
        overlay.addView(stack, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        toolbar = new LinearLayout(activity);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setBackgroundColor(Color.WHITE);
        toolbar.setMinimumHeight(dp(58));
        toolbar.setPadding(dp(6), 0, dp(12), 0);
        stack.addView(toolbar, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        closeButton = new TextView(activity);
        // A cross glyph; open replaces the content description with its closeLabel.
        closeButton.setText("\u2715");
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        closeButton.setTextColor(Color.parseColor("#1B4675"));
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setContentDescription("Close");
        // Closing only hides the overlay; both views and their sessions stay alive.
        closeButton.setOnClickListener(view -> hide("close"));
        toolbar.addView(closeButton, new LinearLayout.LayoutParams(dp(48), dp(48)));

        LinearLayout titles = new LinearLayout(activity);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.setPadding(dp(4), 0, dp(8), 0);
        titleView = new TextView(activity);
        titleView.setTextColor(Color.parseColor("#0F2A4A"));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        hostView = new TextView(activity);
        hostView.setTextColor(Color.parseColor("#5B6B7F"));
        hostView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        hostView.setSingleLine(true);
        // Long hosts are shortened in the middle and always read left to right, even in an RTL
        // layout.
        hostView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        hostView.setTextDirection(View.TEXT_DIRECTION_LTR);
        titles.addView(titleView);
        titles.addView(hostView);
        // Weight 1 with zero width lets the titles take all width the two buttons leave.
        toolbar.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        readButton = new TextView(activity);
        readButton.setTextColor(Color.WHITE);
        readButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        readButton.setTypeface(Typeface.DEFAULT_BOLD);
        readButton.setGravity(Gravity.CENTER);
        readButton.setSingleLine(true);
        readButton.setPadding(dp(16), 0, dp(16), 0);
        GradientDrawable buttonShape = new GradientDrawable();
        buttonShape.setColor(Color.parseColor("#2C6BB4"));
        buttonShape.setCornerRadius(dp(22));
        readButton.setBackground(buttonShape);
        // The read button only hides the overlay with action "read"; the page itself is read
        // through snapshot or visit.
        readButton.setOnClickListener(view -> hide("read"));
        toolbar.addView(readButton, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)));

        View divider = new View(activity);
        divider.setBackgroundColor(Color.parseColor("#E3EAF2"));
        stack.addView(divider, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1))));

        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setIndeterminate(false);
        progress.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#2C6BB4")));
        stack.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));

        viewHost = new FrameLayout(activity);
        // Zero height with weight 1 gives viewHost all the height below the progress bar.
        stack.addView(viewHost, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        ViewCompat.setOnApplyWindowInsetsListener(overlay, (view, insets) -> {
            // Pad for system bars and cutout; the bottom also makes room for the keyboard.
            Insets safe = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout());
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            toolbar.setPadding(dp(6), safe.top, dp(12), 0);
            toolbar.setMinimumHeight(dp(58) + safe.top);
            // Example: a 24 px status bar, 48 px navigation bar and an 800 px keyboard give 24 px
            // top padding on the toolbar and 800 px bottom padding on the overlay.
            view.setPadding(safe.left, 0, safe.right, Math.max(safe.bottom, keyboard.bottom));
            // Consumed here, so no child view applies the same insets again.
            return WindowInsetsCompat.CONSUMED;
        });
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(overlay,
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ViewCompat.requestApplyInsets(overlay);
        // Starts disabled; showShop enables it and hide disables it, so Back reaches the app while
        // the overlay is hidden.
        backCallback = new OnBackPressedCallback(false) {
            @Override public void handleOnBackPressed() {
                ShopState state = activeId == null ? null : shops.get(activeId);
                if (state != null && state.primaryView != null && state.primaryView.canGoBack()) {
                    state.primaryView.goBack();
                } else {
                    hide("close");
                }
            }
        };
        activity.getOnBackPressedDispatcher().addCallback(activity, backCallback);
    }

    /**
     * Always returns a state for the id, creating and storing an empty one on first use.
     */
    private ShopState entry(String id) {
        ShopState state = shops.get(id);
        if (state == null) { state = new ShopState(); shops.put(id, state); }
        return state;
    }

    /**
     * Loads url and calls callback exactly once with the outcome. The delivered flag guards
     * against a finishWait and the timeout both firing. Example at timeout: a page at 75 % counts
     * as loaded, one at 40 % does not.
     */
    private void loadAndWait(WebView view, String url, LoadCallback callback) {
        final boolean[] delivered = {false};
        final LoadCallback once = success -> {
            if (delivered[0]) return;
            delivered[0] = true;
            callback.onResult(success);
        };
        LoadCallback replaced = waiters.put(view, once);
        if (replaced != null) replaced.onResult(false);
        main.postDelayed(() -> {
            // The timeout acts only if this call's wrapper is still the one registered for the
            // view.
            if (waiters.get(view) == once) {
                waiters.remove(view);
                once.onResult(view.getProgress() >= 60);
            }
        }, LOAD_TIMEOUT_MS);
        view.loadUrl(url);
    }

    private void finishWait(WebView view, boolean success) {
        // Removing the entry first makes the pending timeout find nothing and stay silent.
        LoadCallback callback = waiters.remove(view);
        if (callback != null) callback.onResult(success);
    }

    /**
     * Polls the page's text length every 700 ms and runs next once it has stayed the same,
     * non-zero, over successive polls, or after at most ten polls. Never reloads or navigates.
     */
    private void settle(WebView view, Runnable next) {
        // Trace with lengths 0, 500, 800, 800, 800: the stable count reaches 1 on the fourth poll
        // and 2 on the fifth, and next runs on the following tick. A length of 0 never counts as
        // stable, so a blank page waits all ten polls, about seven seconds.
        final int[] state = {0, -1, 0}; // poll count, last length, stable count
        final Runnable[] tick = new Runnable[1];
        tick[0] = () -> {
            if (state[0] >= 10 || state[2] >= 2) { next.run(); return; }
            state[0]++;
            try {
                view.evaluateJavascript(TEXT_LENGTH, value -> {
                    int length;
                    try { length = Integer.parseInt(value == null ? "0" : value.trim()); }
                    catch (Exception error) { length = 0; }
                    if (length > 0 && length == state[1]) state[2]++; else state[2] = 0;
                    state[1] = length;
                    main.postDelayed(tick[0], 700);
                });
            } catch (Throwable error) {
                // If the script cannot be started, for example on a destroyed view, next runs at
                // once.
                next.run();
            }
        };
        main.postDelayed(tick[0], 700);
    }

    private void read(WebView view, ReadCallback callback) {
        try {
            // The object the script returns arrives as JSON text; anything that does not start
            // with "{" leaves the snapshot empty.
            view.evaluateJavascript(READER, value -> {
                JSObject snapshot = new JSObject();
                if (value != null) {
                    try {
                        if (value.startsWith("{")) {
                            JSONObject source = new JSONObject(value);
                            snapshot.put("url", source.optString("url", ""));
                            snapshot.put("title", source.optString("title", ""));
                            snapshot.put("text", source.optString("text", ""));
                            snapshot.put("links", source.optJSONArray("links") != null
                                ? source.optJSONArray("links") : new JSArray());
                            snapshot.put("challenge", source.optBoolean("challenge", false));
                        }
                    } catch (Exception ignored) {}
                }
                String finalUrl = snapshot.optString("url", "");
                // If the script supplied no URL, the view's own URL is used.
                if (finalUrl.isEmpty()) { finalUrl = view.getUrl() == null ? "" : view.getUrl(); snapshot.put("url", finalUrl); }
                // With no parsed text, every field gets an empty default so callers always see the
                // same keys.
                if (!snapshot.has("text")) { snapshot.put("text", ""); snapshot.put("links", new JSArray()); snapshot.put("title", ""); snapshot.put("challenge", false); }
                // loginPage is worked out here from the final URL, not by the page script.
                snapshot.put("loginPage", isLoginUrl(finalUrl));
                callback.onRead(snapshot);
            });
        } catch (Throwable error) {
            // null is returned only when evaluateJavascript itself throws.
            callback.onRead(null);
        }
    }

    /**
     * Hides the overlay first, which sends a "close" event while activeId still names this shop.
     * Then any pending load of either view fails, so a waiting visit resolves "load". Finally both
     * views are detached and destroyed.
     */
    private void destroyShop(String id) {
        ShopState state = shops.get(id);
        if (state == null) return;
        if (id.equals(activeId)) { hide("close"); activeId = null; }
        for (WebView view : new WebView[] { state.primaryView, state.workerView }) {
            if (view == null) continue;
            finishWait(view, false);
            detach(view);
            try { view.stopLoading(); view.destroy(); } catch (Throwable ignored) {}
        }
        state.primaryView = null;
        state.workerView = null;
    }

    /**
     * No-op for a null view or one without a ViewGroup parent.
     */
    private static void detach(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }

    private void updateHost(String url) {
        if (hostView == null) return;
        // Shows only the host part; a URL without a host leaves the line empty.
        try { hostView.setText(url == null ? "" : Uri.parse(url).getHost()); }
        catch (Exception error) { hostView.setText(""); }
    }

    /**
     * "m.example.com" matches the suffix "example.com", while "badexample.com" does not, because a
     * dot must come before the suffix.
     */
    private static boolean hostMatches(String host, String[] suffixes) {
        if (host == null) return false;
        String lower = host.toLowerCase();
        for (String suffix : suffixes) {
            if (lower.equals(suffix) || lower.endsWith("." + suffix)) return true;
        }
        return false;
    }

    private boolean profilesSupported() {
        // Any error from the feature check counts as no profile support.
        try { return WebViewFeature.isSupported("MULTI_PROFILE"); }
        catch (Throwable error) { return false; }
    }

    /**
     * One profile per platform, named "shop-" plus the platform id.
     */
    private static String profileName(String id) { return "shop-" + id; }

    /**
     * Falls back to the app-wide cookie manager when the state is shared or the profile cannot be
     * opened.
     */
    private CookieManager cookiesFor(String id, ShopState state) {
        if (state != null && state.isolatedProfile) {
            try { return ProfileStore.getInstance().getOrCreateProfile(profileName(id)).getCookieManager(); }
            catch (Throwable ignored) {}
        }
        return CookieManager.getInstance();
    }

    /** The default WebView user agent with its WebView markers removed. */
    private String browserUA() {
        String probed = "";
        try { probed = WebSettings.getDefaultUserAgent(getContext()); } catch (Exception ignored) {}
        if (TextUtils.isEmpty(probed))
            probed = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + ") AppleWebKit/537.36 "
                + "(KHTML, like Gecko) Chrome/130.0.0.0 Mobile Safari/537.36";
        return probed.replace("; wv)", ")").replace(" Version/4.0", "");
    }

    /** Shared-mode sign-out: deletes only this platform's cookies and site storage. */
    private void clearShared(String id) {
        PlatformConfig config = PLATFORMS.get(id);
        CookieManager cookies = CookieManager.getInstance();
        for (String suffix : config.hostSuffixes) {
            for (String origin : new String[] {
                "https://" + suffix, "https://www." + suffix, "https://login." + suffix, "https://m." + suffix }) {
                String header = cookies.getCookie(origin);
                if (header == null) continue;
                for (String pair : header.split(";")) {
                    String name = pair.split("=", 2)[0].trim();
                    if (name.isEmpty()) continue;
                    // Expire the cookie both host-only and for the whole domain.
                    cookies.setCookie(origin, name + "=; Max-Age=0; Path=/");
                    cookies.setCookie(origin, name + "=; Max-Age=0; Path=/; Domain=." + suffix);
                }
            }
        }
        // Flushing writes the expired cookies to disk right away.
        cookies.flush();
        // getOrigins answers later, so site storage may still be cleared after signOut has already
        // resolved.
        WebStorage.getInstance().getOrigins(value -> {
            if (!(value instanceof Map)) return;
            for (Object rawOrigin : ((Map<?, ?>) value).keySet()) {
                try {
                    String origin = String.valueOf(rawOrigin);
                    String host = Uri.parse(origin).getHost();
                    if (hostMatches(host, config.hostSuffixes))
                        WebStorage.getInstance().deleteOrigin(origin);
                } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * Converts density-independent pixels to whole pixels: at density 2.0, dp(24) gives 48.
     */
    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, value, getContext().getResources().getDisplayMetrics()));
    }

    /**
     * Blank or missing values give the fallback. Longer ones are cut, so 50 characters with limit
     * 40 keep the first 40. The returned value is not trimmed.
     */
    private static String stringOption(PluginCall call, String key, String fallback, int limit) {
        String value = call.getString(key);
        if (value == null || value.trim().isEmpty()) return fallback;
        return value.length() > limit ? value.substring(0, limit) : value;
    }

    /**
     * Base reply { ok } that every plugin method resolves with.
     */
    private static JSObject result(boolean success) {
        JSObject value = new JSObject();
        value.put("ok", success);
        return value;
    }

    /**
     * Adds the error code; the codes used are denied, host, load, read, closed, type, size and
     * open.
     */
    private static JSObject failure(String code) {
        JSObject value = result(false);
        value.put("error", code);
        return value;
    }
}
