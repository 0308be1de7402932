/*
 * Provides one full-screen WebView, kept in a static slot and reached through shared(), that hosts
 * the page and wires it to native code. Static ndk_ methods let other threads drive it by posting
 * each change onto the Activity's UI thread, so mActivity must hold that Activity before shared()
 * or any ndk_ method runs. init configures JavaScript, file access and the androidapp bridge.
 * loadUrl sends one external-link pattern to the system browser, and onTouchEvent filters touches
 * through the loaded, block and update flags set from the page.
 */
package com.galvitec.tools.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

@SuppressLint("SetJavaScriptEnabled")
public class TOTWebView extends WebView {

	/**
	 * The view starts hidden until ndk_show makes it visible.
	 */
	private final int DEFAULT_VISIBILITY = View.GONE;
	private final String DEFAULT_SITE = "";
	private final int DEFAULT_BG_COLOR = 0xff262626;
	private final boolean DEFAULT_JS_ENABLED = true;

	/**
	 * Must be an Activity: constructors add the view to its content, and ndk_ methods cast it to
	 * post onto its UI thread. Only the first non-null context given to a constructor is kept.
	 */
	public static Context mActivity = null;

	/**
	 * Holds the latest constructed view; shared() creates one on demand and c_destroy clears it.
	 */
	static TOTWebView __m_TOTWebView = null;

	private boolean isUpdateting = false;
	private boolean isLoaded = true;
	private boolean isBlockTouch = false;

	public TOTWebView() {
		// Needs mActivity to be set already, since it is the only context this constructor has.
		super(mActivity, null);

		__m_TOTWebView = this;
		
		// A freshly built view has no parent, so it adds itself to the Activity's content, filling
		// the screen and pinned to the top.
		if (getParent() == null) {
			Log.d("webview","parent == null" );
			((Activity) mActivity).addContentView(this,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
			((FrameLayout.LayoutParams) this.getLayoutParams()).gravity = Gravity.TOP;
		}

		Log.d("", "HERE A");
		this.init();
	}

	@SuppressLint("NewApi")
	public TOTWebView(Context context) {
		// A null context falls back to the stored Activity.
		super((context == null) ? mActivity : context, null);
		
		if (TOTWebView.mActivity == null) {
			TOTWebView.mActivity = context;
		}

		__m_TOTWebView = this;
		
		if (getParent() == null) {
			Log.d("webview","parent == null" );
			((Activity) TOTWebView.mActivity).addContentView(this,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
			// The params are set again after changing gravity so the layout picks up the new
			// value.
			FrameLayout.LayoutParams mFLayout = (FrameLayout.LayoutParams)this.getLayoutParams();
			mFLayout.gravity = Gravity.TOP;
			this.setLayoutParams( mFLayout );
		}
		Log.d("", "HERE B");

		this.init();
	}

	public TOTWebView(Context context, AttributeSet attrs) {
		super((context == null) ? mActivity : context, attrs);
		
		if (TOTWebView.mActivity == null) {
			TOTWebView.mActivity = context;
		}

		__m_TOTWebView = this;

		// Inflated from a layout, the view gets its layout params from the parent only after this
		FrameLayout.LayoutParams mFLayout = (FrameLayout.LayoutParams)this.getLayoutParams();
		if (mFLayout != null) {
			mFLayout.gravity = Gravity.TOP;
			this.setLayoutParams( mFLayout );
		}
		Log.d("", "HERE C");

		this.init();
	}

	@SuppressLint("NewApi")
	private void init() {

		this.setBackgroundColor(DEFAULT_BG_COLOR);

		this.setWebChromeClient(new WebChromeClient());
		this.setWebViewClient(new TOTWebViewClient(this.mActivity));

		this.addJavascriptInterface(new JavascriptInterface(this.mActivity),
				"androidapp");

		this.getSettings().setJavaScriptEnabled(DEFAULT_JS_ENABLED);
		this.getSettings().setAllowFileAccess(true);
		// Pages loaded from file URLs may read other local files but not content from other
		// origins.
		this.getSettings().setAllowFileAccessFromFileURLs(true);
		this.getSettings().setAllowUniversalAccessFromFileURLs(false);
		this.getSettings().setBlockNetworkImage(false);
	
		this.getSettings().setRenderPriority( WebSettings.RenderPriority.HIGH );
		this.getSettings().setMediaPlaybackRequiresUserGesture(false);

		if (!DEFAULT_SITE.equals("")) {
			this.loadUrl(DEFAULT_SITE);
		}

		this.setVisibility(DEFAULT_VISIBILITY);

		this.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			this.setOverScrollMode(OVER_SCROLL_NEVER);
		this.setScrollbarFadingEnabled(false);
		this.setHapticFeedbackEnabled( false );
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		}
		Log.d("", "Roda a INIT()");
	}

	public static TOTWebView shared() {
		if (__m_TOTWebView == null) {
			__m_TOTWebView = new TOTWebView();
		}

		return __m_TOTWebView;
	}

	// Timers are kept running
	@Override
	public void pauseTimers() {
	}

	@Override
	public void resumeTimers() {
	}
	
	@Override
	public void loadUrl(String url) {
		if (!url.equals("")) {
			String oUrl;
			// The URL is decoded only to test it against the external-link pattern. On malformed
			// escapes such as a lone '%', the raw text is tested instead, and the original url is
			// what gets loaded.
			try {
				oUrl = URLDecoder.decode(url,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				oUrl = url;
			} catch (IllegalArgumentException e) {
				oUrl = url;
			}
			// External links (externLink.php over http or https) are opened in the system browser
			if (oUrl.matches("(?s)https?://www\\.games\\.example/app/externLink\\.php\\?.*")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(oUrl));
				mActivity.startActivity(intent);
			} else {
				super.loadUrl(url);
			}
		}
	}

	public void loadLocalFile(String mFile) {
		this.loadUrl("file:///android_asset/" + mFile);
	}

	public void sendJS(String js) {
		// Runs the snippet as a javascript: URL inside try/catch, so a script error is reported
		// through confirm with the tag 'jserro' instead of escaping.
		String txt = "javascript:(function(){try{" + js
				+ "}catch(e){confirm(e,'jserro');};})()";
		this.loadUrl(txt);
	}

	@Override
	public boolean performLongClick() {
		// Reports long presses as handled, so the base long-press handling is skipped.
		return true;
	}
	
	private boolean dispatched = false;
	private int [] lastXY = new int[] {0,0};
	
	/**
	 * Straight-line distance rounded down; e.g. from (0,0) to (60,80) it is 100, which does not
	 * yet count as a cancel in onTouchEvent.
	 */
	private int dist( int [] a, int [] b ) {
		int dx = a[0] - b[0];
		int dy = a[1] - b[1];
		
		return (int)Math.floor( Math.sqrt( dx*dx + dy*dy ) );
	}

	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		// No touch reaches the page until it reports loaded, or while it blocks touches. During an
		// update only ACTION_DOWN is passed on, though the move tracking below still runs.
		if (this.isLoaded == true && this.isBlockTouch() == false) {
			if (this.isUpdateting == false || event.getAction() == MotionEvent.ACTION_DOWN){
				super.onTouchEvent(event);
			}
			// Coordinates are divided by the page scale, so the 100 threshold is measured in page
			// units.
			int x = (int)(event.getX() / this.getScale() );
			int y = (int)(event.getY() / this.getScale() );
			switch (event.getAction())
			{
				case MotionEvent.ACTION_MOVE:
				{
					// Cancels the touch in the page once the finger moved far enough
					if( dist( lastXY, new int[]{ x, y } ) > 100 ) {
						// dispatched limits the cancel to one per gesture; ACTION_DOWN resets it.
						if( dispatched == false ) {
							dispatched = true;
							this.sendJS("if( '_OnTouchCancel' in window ) _OnTouchCancel();");
						}
					}
				break;}
				
				case MotionEvent.ACTION_DOWN:
				{
					lastXY[0] = x; 
					lastXY[1] = y;
					dispatched = false;
				break;}
			}
		}
		// Always reports the event as handled, including ignored ones.
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		return true;
	}

	public void setUpdateting(boolean v) {
		this.isUpdateting = v;
	}

	public void setPosition(int x, int y) {
		// Assumes margin-capable params, such as the FrameLayout params set up in the
		// constructors.
		ViewGroup.MarginLayoutParams mLayout = (ViewGroup.MarginLayoutParams)this.getLayoutParams();
		mLayout.setMargins(0,0,0,0);
    	mLayout.setMargins(x,y, 0,0);
		this.setLayoutParams(mLayout);
	}

	public void setSize(int width, int height) {
		ViewGroup.LayoutParams mLayout = this.getLayoutParams();
		// Negative values keep the current size, so MATCH_PARENT (-1) and WRAP_CONTENT (-2) cannot
		// be set through this method.
		if (height > -1){ mLayout.height = height; }
		if (width > -1){ mLayout.width = width; }
		this.setLayoutParams(mLayout);
	}

	public static void ndk_loadUrl(String url) {
		((Activity) TOTWebView.mActivity).runOnUiThread(new Runnable() {
			public void run() {
				TOTWebView.shared().loadUrl(url);
			}
		});
	}

	public static void ndk_loadLocalFile(String file) {
		((Activity) TOTWebView.mActivity).runOnUiThread(new Runnable() {
			public void run() {
				TOTWebView.shared().loadLocalFile(file);
			}
		});
	}

	public static void ndk_setSize(int width, int height) {
		((Activity) TOTWebView.mActivity).runOnUiThread(new Runnable() {
			public void run() {
				TOTWebView.shared().setSize(width, height);
			}
		});
	}

	public static void ndk_setPosition(int left, int top) {
		((Activity) TOTWebView.mActivity).runOnUiThread(new Runnable() {
			public void run() {
				TOTWebView.shared().setPosition(left, top);
			}
		});
	}

	public static void ndk_clear() {
		((Activity) TOTWebView.mActivity).runOnUiThread(new Runnable() {
			public void run() {
				// Replaces the page with an empty HTML document.
				TOTWebView.shared().loadData("<html></html>", "text/html",
						"UTF-8");
			}
		});
	}

	public static void ndk_hide() {
		((Activity) TOTWebView.mActivity).runOnUiThread(new Runnable() {
			public void run() {
				TOTWebView.shared().setVisibility(View.GONE);
			}
		});
	}

	public static void ndk_show() {
		((Activity) TOTWebView.mActivity).runOnUiThread(new Runnable() {
			public void run() {
				TOTWebView.shared().setVisibility(View.VISIBLE);
			}
		});
	}

	public static boolean ndk_isVisible() {
		// Reads the visibility directly on the calling thread, without posting.
		return TOTWebView.shared().getVisibility() == View.VISIBLE;
	}

	public static void ndk_sendJS(String js) {
		((Activity) TOTWebView.mActivity).runOnUiThread(new Runnable() {
			public void run() {
				TOTWebView.shared().sendJS(js);
			}
		});
	}

	public void setLoaded(boolean v) {
		this.isLoaded = v;
	}

	public boolean isLoaded() {
		return this.isLoaded;
	}

	public void setBlockTouch(boolean v) {
		this.isBlockTouch = v;
	}

	public boolean isBlockTouch() {
		return this.isBlockTouch;
	}

	public static void c_destroy() {
		if (TOTWebView.__m_TOTWebView != null) {
			// Only an attached view is removed and forgotten; the next shared() call then builds a
			// new one and attaches it.
			if (TOTWebView.__m_TOTWebView.getParent() != null) {
				((ViewGroup) TOTWebView.__m_TOTWebView.getParent())
						.removeView(TOTWebView.__m_TOTWebView);
				Log.e("", "REMOVE FROM VIEW");
				TOTWebView.__m_TOTWebView = null;
			}
		}
	}
}
