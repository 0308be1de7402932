package com.galvitec.kinuca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.galvitec.tools.webview.TOTWebView;
import com.galvitec.tools.webview.TOTWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The static WebView calls, and external links through loadUrl and the page's client. */
@RunWith(RobolectricTestRunner.class)
public class WebViewCallsTest {

    @Test
    public void staticCallsDriveTheWebView() {
        App.start();
        TOTWebView web = TOTWebView.shared();

        TOTWebView.ndk_loadUrl("https://www.example.org/level.html");
        assertEquals("https://www.example.org/level.html", App.lastLoaded());
        TOTWebView.ndk_loadLocalFile("blank.html");
        assertEquals("file:///android_asset/blank.html", App.lastLoaded());
        TOTWebView.ndk_sendJS("go(1);");
        assertEquals("javascript:(function(){try{go(1);}catch(e){confirm(e,'jserro');};})()", App.lastLoaded());
        TOTWebView.ndk_clear();
        // clear loads data rather than a URL, so the check reads getLastLoadData instead of the
        // last URL.
        assertEquals("<html></html>", shadowOf(web).getLastLoadData().data);

        TOTWebView.ndk_hide();
        assertFalse(TOTWebView.ndk_isVisible());
        TOTWebView.ndk_show();
        assertTrue(TOTWebView.ndk_isVisible());

        // A height of -1 comes out as MATCH_PARENT, whose value is -1; the width 200 is kept as
        // pixels.
        TOTWebView.ndk_setSize(200, -1);
        // The position is stored as left and top margins of the layout params.
        TOTWebView.ndk_setPosition(10, 20);
        ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) web.getLayoutParams();
        assertEquals(200, layout.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, layout.height);
        assertEquals(10, layout.leftMargin);
        assertEquals(20, layout.topMargin);

        // Destroying detaches the view from its parent and drops the shared instance, so shared()
        // builds another.
        TOTWebView.c_destroy();
        assertNull(web.getParent());
        assertNotSame(web, TOTWebView.shared());
    }

    @Test
    public void anExternalLinkGoesToTheBrowserInsteadOfLoading() {
        MainActivity activity = App.start();
        String before = App.lastLoaded();

        // The link arrives URL-encoded; the intent carries the decoded form, and the WebView's
        // last load stays as before.
        TOTWebView.ndk_loadUrl("http%3A%2F%2Fwww.games.example%2Fapp%2FexternLink.php%3Fgo%3D7");

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://www.games.example/app/externLink.php?go=7"), browser.getData());
        assertEquals(before, App.lastLoaded());

        shadowOf(activity).clearNextStartedActivities();
        // The same text inside a script is sent to the page as JavaScript and starts no activity.
        TOTWebView.ndk_sendJS("show('www.games.example/app/externLink.php?go=7');");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("show('www.games.example/app/externLink.php?go=7');", App.lastSent());
    }

    @Test
    public void thePagesClientHandsExternalLinksToTheSystem() {
        MainActivity activity = App.start();
        WebViewClient client = shadowOf(TOTWebView.shared()).getWebViewClient();
        assertTrue(client instanceof TOTWebViewClient);

        String link = "http://www.appmaker.example/game/externLink.php?id=3";
        // true means the client handled the link by starting an activity; false leaves the WebView
        // to load the URL itself.
        assertTrue(client.shouldOverrideUrlLoading(TOTWebView.shared(), link));
        assertEquals(Uri.parse(link), shadowOf(activity).getNextStartedActivity().getData());

        // An ordinary page is left to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(TOTWebView.shared(), "https://www.example.org/next.html"));
        shadowOf(activity).clearNextStartedActivities();
        // A URL that only carries the link text in its query is loaded normally and starts
        // nothing.
        assertFalse(client.shouldOverrideUrlLoading(TOTWebView.shared(), "https://www.example.org/help.html?from=www.appmaker.example/game/externLink.php?id=3"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aWebViewInflatedFromALayoutIsSetUp() {
        MainActivity activity = App.start();

        // Built through the constructor that layout inflation uses, rather than through shared(),
        // to check that this path registers the bridge too.
        TOTWebView inflated = new TOTWebView(activity, Robolectric.buildAttributeSet().build());
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(inflated);

        assertNotNull(shadowOf(inflated).getJavascriptInterface("androidapp"));
    }
}
