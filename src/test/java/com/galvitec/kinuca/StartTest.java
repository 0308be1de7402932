/*
 * Starts MainActivity once, as a launcher would, and checks the screen that results. The shared
 * WebView is the second child of the content view, fills it and is visible, with the screen kept
 * on and fullscreen. The local index page has loaded after a blank one, the androidapp bridge is
 * registered, and the last permission request asks for network state, internet and phone state.
 */
package com.galvitec.kinuca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.galvitec.tools.webview.TOTWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The app's start, as Android starts it. Also the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheLocalPageFullSize() {
        MainActivity activity = App.start();
        TOTWebView web = TOTWebView.shared();

        ViewGroup content = activity.findViewById(android.R.id.content);
        // Two children with the WebView at index 1; what the first child is goes unchecked.
        assertEquals(2, content.getChildCount());
        assertTrue(content.getChildAt(1) == web);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().height);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        // pages() drops javascript: loads, so only the two pages remain, blank.html first.
        assertEquals(Arrays.asList("file:///android_asset/blank.html", "file:///android_asset/index.html"), App.pages());
        assertNotNull(App.page());

        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET,
                Manifest.permission.READ_PHONE_STATE), Arrays.asList(asked));

        // Printed for whoever runs the test; nothing checks it.
        System.out.println("The app shows: " + App.pages().get(App.pages().size() - 1));
    }
}
