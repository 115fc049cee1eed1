/*
 * Drives ShopImportPlugin through the bridge on a started MainActivity. PageShadow stands in for
 * every WebView, so loads finish and page scripts get canned replies. Tests reach the plugin's
 * views by their place in the overlay it adds over the app's WebView, and shopAction events come
 * from a listener added before each test. The last test checks the static URL rules on their
 * edges.
 */
package com.talneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class ShopImportPluginTest {
    /**
     * The order lists the plugin opens for taobao and jd, also used as keys into PageShadow.pages.
     */
    static final String TAOBAO_ORDERS = "https://main.m.taobao.com/olist/index.html?tabCode=waitConfirm";
    static final String JD_ORDERS = "https://wqs.jd.com/order/orderlist_merge.shtml?tab=3";

    private final RunningApp app = new RunningApp();
    private List<JSObject> shopActions;

    @Before
    public void listen() throws Exception {
        // PageShadow.pages is static and shared by every test, so it is emptied before each one.
        PageShadow.pages.clear();
        shopActions = app.call("ShopImport", "addListener", "{eventName:'shopAction'}");
    }

    @After
    public void stop() {
        app.close();
    }

    private List<JSObject> call(String method, String options) throws Exception {
        List<JSObject> results = app.call("ShopImport", method, options);
        // Replies come only once loads, scripts and waits finish on the main looper, so each call
        // idles 12 seconds of its clock before the list is read.
        RunningApp.idle(12);
        return results;
    }

    // The overlay the plugin adds above the app's WebView: worker host, then toolbar, divider,
    // progress bar and the host of the shown shop's view.
    private ViewGroup overlay() {
        // Child 0 of the content view is the bridge WebView, so the plugin's overlay is child 1.
        return (ViewGroup) ((ViewGroup) app.activity.findViewById(android.R.id.content)).getChildAt(1);
    }

    private ViewGroup stack() {
        return (ViewGroup) overlay().getChildAt(1);
    }

    /**
     * Walks from the toolbar child by child along path: (1, 0) is the title, (1, 1) the host, (2)
     * the read button and (0) the button that hides the overlay.
     */
    private TextView toolbarText(int... path) {
        View view = stack().getChildAt(0);
        for (int index : path) view = ((ViewGroup) view).getChildAt(index);
        return (TextView) view;
    }

    private WebView shown() {
        return (WebView) ((ViewGroup) stack().getChildAt(3)).getChildAt(0);
    }

    private WebView worker() {
        return (WebView) ((ViewGroup) overlay().getChildAt(0)).getChildAt(0);
    }

    @Test
    public void platformsListsTheFourWithoutIsolation() throws Exception {
        assertEquals("[{\"platforms\":[\"taobao\",\"pinduoduo\",\"1688\",\"jd\"],\"isolated\":false}]",
            call("platforms", "{}").toString());
    }

    @Test
    public void openShowsThePlatformsOrderList() throws Exception {
        assertEquals("[{\"ok\":false}]", call("open", "{id:'amazon'}").toString());
        assertEquals("[{\"ok\":true}]", call("open", "{id:'jd', title:'JD orders', readLabel:'Import'}").toString());
        assertEquals(View.VISIBLE, overlay().getVisibility());
        assertEquals("JD orders", toolbarText(1, 0).getText().toString());
        // The toolbar shows just the host of the loaded URL, not the whole address.
        assertEquals("wqs.jd.com", toolbarText(1, 1).getText().toString());
        assertEquals("Import", toolbarText(2).getText().toString());
        assertEquals(JD_ORDERS, shown().getUrl());
    }

    @Test
    public void showBringsBackAnOpenShopOnly() throws Exception {
        assertEquals("[{\"ok\":false}]", call("show", "{id:'taobao'}").toString());
        call("open", "{id:'taobao'}");
        // Hiding leaves the overlay INVISIBLE and the shop open, so show can bring it back.
        toolbarText(0).performClick();
        assertEquals(View.INVISIBLE, overlay().getVisibility());
        assertEquals("[{\"ok\":true}]", call("show", "{id:'taobao'}").toString());
        assertEquals(View.VISIBLE, overlay().getVisibility());
    }

    @Test
    public void snapshotReadsTheSettledPage() throws Exception {
        PageShadow.pages.put(TAOBAO_ORDERS, new PageShadow.Page("My orders", "Order 1001 shipped")
            .link("https://item.taobao.com/item.htm?id=7", "Blue kettle"));
        PageShadow.pages.get(TAOBAO_ORDERS).verdict = "person";
        call("open", "{id:'taobao'}");
        JSObject reply = call("snapshot", "{id:'taobao'}").get(0);
        assertTrue(reply.getBoolean("ok"));
        JSObject snapshot = (JSObject) reply.get("snapshot");
        assertEquals(TAOBAO_ORDERS, snapshot.getString("url"));
        assertEquals("My orders", snapshot.getString("title"));
        // The leading newline comes from PageShadow, which puts one before every page's text.
        assertEquals("\nOrder 1001 shipped", snapshot.getString("text"));
        assertEquals("Blue kettle", snapshot.getJSONArray("links").getJSONObject(0).getString("text"));
        assertFalse(snapshot.getBoolean("challenge"));
        assertFalse(snapshot.getBoolean("loginPage"));

        // A known platform with no open shop answers closed; an unknown id answers denied.
        assertEquals("[{\"ok\":false,\"error\":\"closed\"}]", call("snapshot", "{id:'jd'}").toString());
        assertEquals("[{\"ok\":false,\"error\":\"denied\"}]", call("snapshot", "{id:'amazon'}").toString());
    }

    @Test
    public void visitLoadsPlatformPagesInTheWorker() throws Exception {
        // A visit must use https on a host of the given platform, so a jd URL or plain http for
        // taobao both fail with host.
        assertEquals("[{\"ok\":false,\"error\":\"host\"}]", call("visit", "{id:'taobao', url:'https://item.jd.com/1.html'}").toString());
        assertEquals("[{\"ok\":false,\"error\":\"host\"}]", call("visit", "{id:'taobao', url:'http://item.taobao.com/item.htm'}").toString());

        String item = "https://item.taobao.com/item.htm?id=7";
        PageShadow.pages.put(item, new PageShadow.Page("Blue kettle", "Blue kettle, 1.7 l"));
        JSObject reply = call("visit", "{id:'taobao', url:'" + item + "'}").get(0);
        assertEquals("Blue kettle", ((JSObject) reply.get("snapshot")).getString("title"));
        // The page loads in the hidden worker WebView, and the overlay stays hidden.
        assertEquals(item, worker().getUrl());
        assertEquals(View.INVISIBLE, overlay().getVisibility());
    }

    @Test
    public void visitsBackToBackTakeTurnsAndBothAnswer() throws Exception {
        String first = "https://item.taobao.com/item.htm?id=7";
        String second = "https://item.taobao.com/item.htm?id=8";
        PageShadow.pages.put(first, new PageShadow.Page("Blue kettle", "Blue kettle, 1.7 l"));
        // The first page never finishes loading, so the second visit must wait behind it.
        PageShadow.pages.get(first).loading = true;
        PageShadow.pages.put(second, new PageShadow.Page("Red kettle", "Red kettle, 1.5 l"));
        List<JSObject> firstReplies = app.call("ShopImport", "visit", "{id:'taobao', url:'" + first + "'}");
        List<JSObject> secondReplies = app.call("ShopImport", "visit", "{id:'taobao', url:'" + second + "'}");
        RunningApp.idle(1);
        // One second in, the worker still holds the first URL: the second visit has not started.
        assertEquals(first, worker().getUrl());
        RunningApp.idle(12);
        // Within the 13 idled seconds the first visit gives up with load, and the second then runs
        // and answers.
        assertEquals("[{\"ok\":false,\"error\":\"load\"}]", firstReplies.toString());
        assertEquals("Red kettle", ((JSObject) secondReplies.get(0).get("snapshot")).getString("title"));
    }

    @Test
    public void visitToALoginPageAlsoShowsIt() throws Exception {
        String login = "https://login.taobao.com/member/login.jhtml";
        PageShadow.pages.put(login, new PageShadow.Page("Sign in", "Password"));
        JSObject reply = call("visit", "{id:'taobao', url:'" + login + "'}").get(0);
        // A login page is flagged in the snapshot and also shown to the user, with the button
        // reading Continue.
        assertTrue(((JSObject) reply.get("snapshot")).getBoolean("loginPage"));
        assertEquals(View.VISIBLE, overlay().getVisibility());
        assertEquals(login, shown().getUrl());
        assertEquals("Continue", toolbarText(2).getText().toString());
    }

    @Test
    public void closeDestroysTheShopAndSaysSo() throws Exception {
        call("open", "{id:'taobao'}");
        WebView view = shown();
        assertEquals("[{\"ok\":true}]", call("close", "{id:'taobao'}").toString());
        assertEquals("[{\"id\":\"taobao\",\"action\":\"close\"}]", shopActions.toString());
        // Closing destroys the shop's WebView and emits close, so a later show finds no shop.
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertEquals("[{\"ok\":false}]", call("show", "{id:'taobao'}").toString());
    }

    @Test
    public void signOutClearsOnlyThatPlatformsCookies() throws Exception {
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("https://taobao.com", "sid=secret");
        cookies.setCookie("https://jd.com", "pin=keep");
        assertEquals("[{\"ok\":true}]", call("signOut", "{id:'taobao'}").toString());
        // String.valueOf covers getCookie returning null once every taobao cookie is gone.
        assertFalse(String.valueOf(cookies.getCookie("https://taobao.com")).contains("secret"));
        assertEquals("pin=keep", cookies.getCookie("https://jd.com"));
    }

    @Test
    public void overlayButtonsBackAndAReadyOrderListHideIt() throws Exception {
        call("open", "{id:'taobao'}");
        // The read button hides the overlay and emits a read event.
        toolbarText(2).performClick();
        call("show", "{id:'taobao'}");
        shown().loadUrl("https://item.taobao.com/item.htm?id=7");
        // The first back steps back in the shown view's history, which PageShadow records on each
        // load; the second, on the order list, hides the overlay and emits close.
        app.activity.onBackPressed();
        assertEquals(TAOBAO_ORDERS, shown().getUrl());
        assertEquals(View.VISIBLE, overlay().getVisibility());
        app.activity.onBackPressed();
        assertEquals(View.INVISIBLE, overlay().getVisibility());
        assertEquals("[{\"id\":\"taobao\",\"action\":\"read\"}, {\"id\":\"taobao\",\"action\":\"close\"}]", shopActions.toString());

        shopActions.clear();
        // The taobao page above had no entry and so blank text, while this order list has text and
        // the shadow's ready verdict; opening it hides the overlay by itself and emits auto.
        PageShadow.pages.put(JD_ORDERS, new PageShadow.Page("Orders", "Order 88 on its way to the warehouse in Guangzhou"));
        call("open", "{id:'jd'}");
        assertEquals(View.INVISIBLE, overlay().getVisibility());
        assertEquals("[{\"id\":\"jd\",\"action\":\"auto\"}]", shopActions.toString());
    }

    @Test
    public void urlRulesOnTheirEdges() {
        assertTrue(ShopImportPlugin.isImageUrl("https://img.alicdn.com/a.jpg"));
        assertTrue(ShopImportPlugin.isImageUrl("https://360buyimg.com/a.jpg"));
        assertTrue(ShopImportPlugin.isImageUrl("https://img.alicdn.com/" + "a".repeat(2048 - 23)));
        assertFalse(ShopImportPlugin.isImageUrl("https://img.alicdn.com/" + "a".repeat(2049 - 23)));
        assertFalse(ShopImportPlugin.isImageUrl("http://img.alicdn.com/a.jpg"));
        // A host that only contains the image domain's text, without a dot before it or with more
        // after it, fails.
        assertFalse(ShopImportPlugin.isImageUrl("https://badalicdn.com/a.jpg"));
        assertFalse(ShopImportPlugin.isImageUrl("https://img.alicdn.com.evil.net/a.jpg"));
        assertFalse(ShopImportPlugin.isImageUrl(null));

        // tmall.com counts as taobao, and the case of the host does not matter.
        assertTrue(ShopImportPlugin.isPlatformUrl("taobao", "https://detail.tmall.com/item.htm"));
        assertTrue(ShopImportPlugin.isPlatformUrl("jd", "https://JD.com/"));
        assertFalse(ShopImportPlugin.isPlatformUrl("jd", "https://jd.com.cn/"));
        assertFalse(ShopImportPlugin.isPlatformUrl("jd", "http://item.jd.com/"));
        assertFalse(ShopImportPlugin.isPlatformUrl("jd", "https://item.taobao.com/"));
        assertFalse(ShopImportPlugin.isPlatformUrl("amazon", "https://amazon.com/"));

        // Login is recognised by a login or passport host label, or on 1688 by a login or signin
        // path; mylogin and loginx show that a longer word does not count.
        assertTrue(ShopImportPlugin.isLoginUrl("https://login.taobao.com/"));
        assertTrue(ShopImportPlugin.isLoginUrl("https://a.passport.jd.com/"));
        assertFalse(ShopImportPlugin.isLoginUrl("https://mylogin.taobao.com/"));
        assertTrue(ShopImportPlugin.isLoginUrl("https://m.1688.com/member/login.htm"));
        assertTrue(ShopImportPlugin.isLoginUrl("https://m.1688.com/signin/"));
        assertFalse(ShopImportPlugin.isLoginUrl("https://m.1688.com/loginx"));

        // Order pages match on host, ignoring case, and on path; the tab value in the query does
        // not matter.
        assertTrue(ShopImportPlugin.isOrdersPage("jd", "https://WQS.jd.com/order/orderlist_merge.shtml?tab=1"));
        assertFalse(ShopImportPlugin.isOrdersPage("jd", "https://wqs.jd.com/order/detail.shtml?tab=3"));
        assertFalse(ShopImportPlugin.isOrdersPage("jd", "https://m.jd.com/order/orderlist_merge.shtml"));
        assertFalse(ShopImportPlugin.isOrdersPage("amazon", JD_ORDERS));
    }
}
