/*
 * Checks ShopImport's image call end to end against a local HTTP server, covering the redirect
 * path that succeeds and each error the fetch reports. An https handler installed once for the
 * class sends img.alicdn.com requests to the server over plain http. serve() answers by path with
 * redirects, an HTML page, an oversized body or a four-byte photo.
 */
package com.talneza.app;

import static org.junit.Assert.assertEquals;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShopImportImageTest {
    private static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};
    private static HttpServer imageHost;

    /**
     * A local server stands in for the image host img.alicdn.com: this test's own https handler
     * sends that host's requests to it, and any other host's as usual.
     */
    @BeforeClass
    public static void startImageHost() throws IOException {
        // Binds to loopback on port 0, so the system picks a free port, read back later from
        // getAddress().
        imageHost = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        imageHost.createContext("/", ShopImportImageTest::serve);
        imageHost.start();
        URL direct = new URL("https://localhost/");
        // The factory can be set only once per JVM, hence @BeforeClass; returning null for other
        // protocols leaves their default handlers in use.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL url) throws IOException {
                // direct was built before the factory was set, so it holds the default https
                // handler; a URL built on it with the same protocol inherits that handler, sending
                // other hosts out normally instead of back into this one.
                if (!"img.alicdn.com".equals(url.getHost())) return new URL(direct, url.toString()).openConnection();
                InetSocketAddress local = imageHost.getAddress();
                // Keeps the request's path and query, so a redirect to /photo.jpg still reaches
                // serve().
                return new URL("http", local.getHostString(), local.getPort(), url.getFile()).openConnection();
            }
        });
    }

    @AfterClass
    public static void stopImageHost() {
        imageHost.stop(0);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/moved") || path.equals("/away") || path.equals("/loop")) {
            // Trace for /moved: it goes to /moved/moved, then /moved/moved/moved, which is not
            // shorter than that string, so the next stop is /photo.jpg, three redirects in all;
            // /away leaves the image host and /loop points to itself.
            exchange.getResponseHeaders().add("Location", path.equals("/away") ? "https://evil.example.net/photo.jpg"
                : path.equals("/loop") ? "/loop"
                : path.length() < "/moved/moved/moved".length() ? path + "/moved" : "/photo.jpg");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        byte[] body = path.equals("/huge.jpg") ? new byte[3_145_729] : PHOTO;
        // The mixed-case type with a parameter checks that the data URL still comes out as
        // image/jpeg.
        exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "image/JPEG; charset=binary");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    private final RunningApp app = new RunningApp();

    @After
    public void stop() {
        app.close();
    }

    private String image(String url) throws Exception {
        List<JSObject> results = app.call("ShopImport", "image", "{id:'taobao', url:'" + url + "'}");
        // Waits by sleeping, up to 300 times 50 ms or 15 seconds, rather than by running the main
        // looper.
        for (int waited = 0; results.isEmpty() && waited < 300; waited++) Thread.sleep(50);
        return results.toString();
    }

    @Test
    public void photoComesBackAsADataUrlAfterThreeRedirects() throws Exception {
        assertEquals("[{\"ok\":true,\"dataUrl\":\"data:image\\/jpeg;base64,\\/9j\\/2Q==\"}]", image("https://img.alicdn.com/moved"));
    }

    @Test
    public void fetchFailsOutsideTheRules() throws Exception {
        // An unknown platform is refused at once, so this call needs no wait.
        assertEquals("[{\"ok\":false,\"error\":\"denied\"}]",
            app.call("ShopImport", "image", "{id:'amazon', url:'https://img.alicdn.com/photo.jpg'}").toString());
        assertEquals("[{\"ok\":false,\"error\":\"host\"}]", image("https://evil.example.net/photo.jpg"));
        assertEquals("[{\"ok\":false,\"error\":\"host\"}]", image("https://img.alicdn.com/away"));
        assertEquals("[{\"ok\":false,\"error\":\"load\"}]", image("https://img.alicdn.com/loop"));
        assertEquals("[{\"ok\":false,\"error\":\"type\"}]", image("https://img.alicdn.com/page.html"));
        assertEquals("[{\"ok\":false,\"error\":\"size\"}]", image("https://img.alicdn.com/huge.jpg"));
    }
}
