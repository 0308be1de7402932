package com.galvitec.kinuca;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.galvitec.tools.webview.JavascriptInterface;
import com.galvitec.tools.webview.TOTWebView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/** The page's calls through `androidapp` and the activity's events. */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {

    @Test
    public void saveReplacesTheTextAndLoadGivesItBack() {
        App.start();
        JavascriptInterface page = App.page();
        int from = App.loaded().size();

        page.tap("getString", "shown");
        page.tap("saveString", "first");
        page.tap("saveString", "second");
        page.tap("getString", "shown");

        assertEquals(asList("shown('');", "shown('second');"), App.sentSince(from));
        assertEquals("second", page.getString());

        page.tap("saveString", "it's 50% \\ done\nnext");
        page.tap("getString", "shown");
        assertEquals("shown('it\\u0027s 50% \\u005c done\\u000anext');", App.lastSent());
        assertEquals("it's 50% \\ done\nnext", page.getString());
    }

    @Test
    public void aTextOver4000CharactersComesInChunks() {
        App.start();
        String a = "a".repeat(4000), b = "b".repeat(4000), c = "c".repeat(1500);
        App.page().tap("saveString", a + b + c);
        int from = App.loaded().size();

        App.page().tap("getString", "shown");

        assertEquals(asList("loaddata_pending('shown', '" + a + "', 0);",
                "loaddata_pending('shown', '" + b + "', 0);",
                "loaddata_pending('shown', '" + c + "', 1);"), App.sentSince(from));
    }

    @Test
    public void getIdSendsTheDevicesId() {
        MainActivity activity = App.start();
        ShadowTelephonyManager phone = shadowOf(activity.getSystemService(TelephonyManager.class));
        phone.setDeviceId("356938035643809");
        phone.setReadPhoneStatePermission(false);
        App.page().tap("getId", "gotId");
        assertEquals("gotId('null');", App.lastSent());

        phone.setReadPhoneStatePermission(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        App.page().tap("getId", "gotId");

        assertEquals("gotId('356938035643809');", App.lastSent());
    }

    @Test
    public void soundsPlayStopAndFollowPauseAndResume() {
        MainActivity activity = App.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        JavascriptInterface page = App.page();

        page.tap("playSound", "beep.wav");
        MediaPlayer beep = activity.soundPlayers.get("beep.wav");
        assertTrue(beep.isPlaying());
        page.tap("stopSound", "beep.wav");
        assertFalse(beep.isPlaying());

        page.tap("playSound", "beep.wav");
        page.tap("playSoundLoop", "loop.wav");
        MediaPlayer loop = activity.soundPlayers.get("loop.wav");
        assertTrue(beep.isPlaying() && loop.isPlaying() && loop.isLooping());

        App.controller.pause();
        assertFalse(beep.isPlaying() || loop.isPlaying());
        assertEquals(asList("loop.wav"), asList(activity.soundPlayers.keySet().toArray()));

        App.controller.resume();
        assertTrue(loop.isPlaying() && loop.isLooping());
    }

    @Test
    public void webEmailAndTelephoneOpenElsewhere() {
        MainActivity activity = App.start();
        JavascriptInterface page = App.page();

        page.tap("goToWeb", "www.example.org/news");
        page.tap("openEmail", "someone@example.org");
        page.tap("openTel", "+34600000000");

        for (String uri : asList("tel:+34600000000", "mailto:someone@example.org", "http://www.example.org/news")) {
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(Uri.parse(uri), started.getData());
        }
    }

    @Test
    public void closeAppFinishes() {
        MainActivity activity = App.start();
        App.page().tap("closeApp", "");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backToLocalOrCloseReloadsThePageThenFinishes() {
        MainActivity activity = App.start();
        TOTWebView.ndk_loadUrl("https://www.example.org/elsewhere.html");

        App.page().tap("backToLocalOrClose", "");
        assertEquals("file:///android_asset/index.html", App.lastLoaded());
        assertFalse(activity.isFinishing());

        App.page().tap("backToLocalOrClose", "");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenshotWritesAJpegAndOffersToShareIt() throws Exception {
        MainActivity activity = App.start();

        App.page().tap("screenshot", "");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        File shot = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(Environment.getExternalStorageDirectory(), shot.getParentFile());
        assertTrue(shot.getName(), shot.getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.jpg"));
        try (InputStream in = new FileInputStream(shot)) {
            assertEquals(0xff, in.read());
            assertEquals(0xd8, in.read());
        }
    }

    @Test
    public void getSchemeSendsTheLinkOfTheLaunchingAndOfALaterIntent() {
        App.start(new Intent(Intent.ACTION_VIEW, Uri.parse("kinuca://open/level?n=3")));
        App.page().tap("getScheme", "onLink#start");
        assertEquals("onLink('start','kinuca://open/level?n=3');", App.lastSent());

        App.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("kinuca://open/shop")));
        App.page().tap("getScheme", "onLink#later");
        assertEquals("onLink('later','kinuca://open/shop');", App.lastSent());
    }

    @Test
    public void getSchemeWithoutALinkSendsAnEmptyText() {
        App.start();
        App.page().tap("getScheme", "onLink#start");
        assertEquals("onLink('start','');", App.lastSent());
    }

    @Test
    public void ajaxAnswersThroughThePendingResultOnce() throws Exception {
        HttpServer server = App.serve(exchange -> {
            byte[] body = (exchange.getRequestMethod() + ":" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        try {
            App.start();
            JavascriptInterface page = App.page();

            int from = App.loaded().size();
            page.ajax(App.url(server, "/score"), "onScore");
            String id = App.pendingId(App.awaitSent(from));
            assertEquals("onScore#GET:", page.getPendingAjaxResult(id));
            assertEquals("", page.getPendingAjaxResult(id));

            from = App.loaded().size();
            page.ajax(App.url(server, "/score?a=1"), "onScore");
            assertEquals("onScore#POST:a=1", page.getPendingAjaxResult(App.pendingId(App.awaitSent(from))));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void ajaxToNothingListeningAnswersAnError() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        App.start();
        int from = App.loaded().size();

        App.page().ajax("http://127.0.0.1:" + port + "/score", "onScore");

        String answer = App.page().getPendingAjaxResult(App.pendingId(App.awaitSent(from)));
        assertTrue(answer, answer.startsWith("onScore#{\"status\":0,\"errmsg\":"));
    }

    @Test
    public void aLongMoveCancelsTheTouchUnlessTouchIsBlocked() {
        App.start();
        TOTWebView web = TOTWebView.shared();
        App.page().loaded();
        int from = App.loaded().size();

        web.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        web.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 150));
        assertEquals(asList("if( '_OnTouchCancel' in window ) _OnTouchCancel();"), App.sentSince(from));

        App.page().setBlockTouch(true);
        from = App.loaded().size();
        web.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        web.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 150));
        assertEquals(asList(), App.sentSince(from));
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void activityEventsReachThePage() {
        MainActivity activity = App.start();
        int from = App.loaded().size();

        View keys = activity.getWindow().getDecorView();
        for (int key : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU}) {
            keys.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            keys.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        App.controller.pause();
        App.controller.resume();

        assertEquals(asList("if('onBackPressed' in window) onBackPressed();",
                "if('onMenuPressed' in window) onMenuPressed();",
                "if('onPause' in window) onPause();",
                "if('onResume' in window) onResume();"), App.sentSince(from));
    }
}
