/*
 * Test helpers that launch MainActivity under Robolectric and read back what the app sends to its
 * WebView. The WebView's shadow is a RecordingShadowWebView, so every load is kept in order. A
 * test notes loaded().size() before an action and then reads sentSince(from), which unwraps each
 * javascript: call. awaitSent also drives the main looper for results that background threads
 * post. start() keeps its controller in a static field, so a test can later pause, resume or
 * deliver a new intent, and serve and url give a loopback HTTP server for ajax and download tests.
 */
package com.galvitec.kinuca;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galvitec.tools.webview.JavascriptInterface;
import com.galvitec.tools.webview.TOTWebView;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** Starts the app as Android does and reads what it sends to its page. */
final class App {
    static ActivityController<MainActivity> controller;

    static MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    /** Create, start, resume, show and focus; the WebView of an earlier test is let go first. */
    static MainActivity start(Intent intent) {
        // The shared WebView is static, so it is destroyed first; shared() then builds a fresh
        // one, and loaded() holds only this start's loads.
        TOTWebView.c_destroy();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true);
        return controller.get();
    }

    /** The bridge object that the app registered for its page. */
    static JavascriptInterface page() {
        return (JavascriptInterface) shadowOf(TOTWebView.shared()).getJavascriptInterface("androidapp");
    }

    /** Every URL that the WebView was asked to load, in order. */
    static List<String> loaded() {
        RecordingShadowWebView web = Shadow.extract(TOTWebView.shared());
        // A copy, so callers such as pages() may filter it without touching the shadow's own list.
        return new ArrayList<>(web.loaded);
    }

    static String lastLoaded() {
        return shadowOf(TOTWebView.shared()).getLastLoadedUrl();
    }

    /** The pages loaded, without the javascript: calls. */
    static List<String> pages() {
        List<String> urls = loaded();
        urls.removeIf(u -> u.startsWith("javascript:"));
        return urls;
    }

    /** The JavaScript sent to the page after the first `from` loads. */
    static List<String> sentSince(int from) {
        List<String> urls = loaded();
        List<String> js = new ArrayList<>();
        for (String u : urls.subList(from, urls.size())) {
            if (u.startsWith("javascript:")) {
                // Cuts the fixed wrapper that ndk_sendJS puts round each script, e.g.
                // javascript:(function(){try{go(1);}catch(e){confirm(e,'jserro');};})() gives
                // go(1);.
                js.add(u.substring("javascript:(function(){try{".length(), u.length() - "}catch(e){confirm(e,'jserro');};})()".length()));
            }
        }
        return js;
    }

    /** The JavaScript of the last load. */
    static String lastSent() {
        // Looks only at the final load, so it throws IndexOutOfBoundsException if that load was a
        // page rather than JavaScript.
        return sentSince(loaded().size() - 1).get(0);
    }

    /** Runs the main thread's queue until the page has been sent something after `from`. */
    static String awaitSent(int from) throws InterruptedException {
        // Up to 500 rounds of idling plus a 10 ms sleep, about five seconds, giving a worker
        // thread time to post its result to the main looper.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> js = sentSince(from);
            if (!js.isEmpty()) {
                return js.get(0);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("nothing was sent to the page");
    }

    /** The id in ajax_get_response_android('<id>'). */
    static String pendingId(String js) {
        // A text not of exactly this form comes back unchanged, since replaceAll then finds no
        // match.
        return js.replaceAll("^ajax_get_response_android\\('(.*)'\\);$", "$1");
    }

    /** Waits for the app's thread of that name to end. */
    static void join(String threadName) throws InterruptedException {
        // If no live thread has that name, nothing is waited for; either way the main looper is
        // idled afterwards, so work the thread posted has run.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(threadName)) {
                t.join(5000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A small HTTP server on 127.0.0.1. */
    static HttpServer serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 means
        // the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
