package com.galvitec.tools.webview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TOTWebViewClient extends WebViewClient 
{
	Context myApp;

	@Override
	public void onPageStarted(final WebView view, final String url, final Bitmap favicon)
	{
	}
	
	
	@Override
	public void onPageFinished(final WebView view, String url)
	{

	}

	public TOTWebViewClient(Context _activity)
	{

		this.myApp = _activity;


	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url)
	{

		// External links (the maker's externLink.php over http or https) are handed over to the
		// system instead of loading in the WebView
		if (url.matches("(?s)https?://www\\.appmaker\\.example/game/externLink\\.php\\?.*"))
		{
			Log.d("oi", "pass");
			final Intent myIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
			myApp.startActivity(myIntent);
			// Returning true stops the WebView from loading this URL, so only the outside app
			// shows it.
			return true;
		}

		// Every other URL falls through to the default handling, which loads it in
		// this WebView.
		return super.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
	}

}
