/*
 * Collects results from background requests and downloads and passes them to the page through a
 * pickup handshake. Workers call callAjaxResponse, which moves onto the UI thread and stores the
 * result under a random id. The page is told that id and fetches "callback#body" through
 * getPendingResponse. The constructor must run first, since it sets the shared instance, the
 * Activity context and BASE_PATH used by every static method.
 */
package com.galvitec.tools.ajaxrequest;

import android.app.Activity;
import android.content.Context;

import com.galvitec.tools.webview.TOTWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class TOTAjaxRequest { 
	/**
	 * Must be an Activity; callAjaxResponse casts it to post onto the UI thread.
	 */
	private static Context mContext;
	private static TOTAjaxRequest mTOTAjaxRequest;
	
	public static String BASE_PATH = FileManagement.getSdcardPath() + "/Android/data/com.galvitec/";

	public ArrayList<PendingResult> mPendingResults = new ArrayList<TOTAjaxRequest.PendingResult>();
	
	public TOTAjaxRequest(Context con)
	{
		mContext = con;
		mTOTAjaxRequest = this;
		ajaxtest = new ArrayList<AjaxTest>();
		ajaxtest.add( new AjaxTest() );
		
		//Set base path
		String packname = con.getClass().getPackage().getName();
		// Replaces the default folder with one named after the context class's package.
		BASE_PATH = FileManagement.getSdcardPath() + "/Android/data/"+packname+"/";
	}
	
	public static TOTAjaxRequest shared()
	{
		return mTOTAjaxRequest;
	}
	
	/* ------------------- */
	/*    AJAX REQUEST     */
	/* ------------------- */
	
	// The UI thread adds results and the page's bridge thread takes them, so both hold the lock
	public synchronized String getPendingResponse( String id )
	{
		Iterator<PendingResult> mIterator = mPendingResults.iterator();
		String result ="";
		// The loop ends as soon as a match is found, because result then holds at least '#', so
		// the iterator is never advanced after the removal. Ids compare case-insensitively, and an
		// unknown id returns an empty string.
		while( mIterator.hasNext() && result.equalsIgnoreCase("") )
		{
			PendingResult r = mIterator.next();
			if( r.id.equalsIgnoreCase( id ) )
			{
				result = r.func + "#" + r.result.toString();
				mPendingResults.remove(r);
			}
		}
		return result;
		
	}
	
	public synchronized void ajaxResponse( StringBuilder [] list )
	{
		String func = list[1].toString();
		StringBuilder response = new StringBuilder(list[0]);
		PendingResult mPending = new PendingResult( func, response );
		mPendingResults.add( mPending );
		// Tells the page the id; JavascriptInterface.getPendingAjaxResult hands the stored text
		// back for it.
		TOTWebView.ndk_sendJS( "ajax_get_response_android('"+ mPending.id +"');" );
	}
	
	public static void callAjaxResponse( StringBuilder [] list )
	{
		((Activity)mContext).runOnUiThread(new Runnable(){
			public void run() {
				TOTAjaxRequest.shared().ajaxResponse( list );
			}
		});
	}
	
	public ArrayList<AjaxTest> ajaxtest;
	public void ajax2( String url, String func ) {
		if (!url.startsWith("http://") && !url.startsWith("https://"))
		{
			url = "http://" + url;
		}
		// Each call uses the newest AjaxTest and appends a fresh one, so the list grows by one per
		// request.
		AjaxTest ajax = ajaxtest.get(ajaxtest.size()-1);
		ajaxtest.add( new AjaxTest() );
		ajax.execute( url, func );
	}
	
	public static void ajax(String url, String func) {
		shared().ajax2( url, func );
	}
	
	public class PendingResult
	{
		/**
		 * Two random numbers from 0 to 99998 joined by '_', e.g. "4021_877"; nothing checks them
		 * for uniqueness among pending results.
		 */
		public String id = ""+(new Random().nextInt(99999))+"_"+(new Random().nextInt(99999));
		public String func = "";
		public StringBuilder result;
		
		public PendingResult( String pFunc, StringBuilder pResult )
		{
			func = pFunc;
			result = pResult;
		}
	}
	
	/* ------------------- */
	/*  IMAGE DOWNLOADER   */
	/* ------------------- */
	
	public void FBImageDownload2( String fbid )
	{
		Thread fb = new FBImageDownloader();
		// The name must already be "fbid<separator>callback", since FBImageDownloader reads both
		// parts from it.
		fb.setName( fbid );
		fb.start();
	}
	
	public static void FBImageDownload( String fbid )
	{
		if( FileManagement.hasSdCard() )
		{
			shared().FBImageDownload2( fbid );
		}
	}
	
	public void imageDownload2( String info )
	{
		Thread fb = new ImageDownloader();
		fb.setName( info );
		fb.start();
	}
	
	public static void imageDownload( String info )
	{
		shared().imageDownload2( info );
	}
	
	/* ----------------- */
	/*   FILE CHECKS     */
	/* ----------------- */
	public boolean fileExists( String path )
	{
		File mFile = new File( path );
		return mFile.exists();
	}
	
	public static int FBImageExists( String fbid )
	{
		// Checks the same folder and file name that FBImageDownloader saves to, returning 1 or 0.
		return ( shared().fileExists( BASE_PATH + "fbphotos/fbphoto_"+fbid+".jpg" ) ) ? 1 : 0;
	}
	
	
	public static String getFBImgPath( String fbid )
	{
		return BASE_PATH + "fbphotos/fbphoto_"+fbid+".jpg";
	}
	
}
