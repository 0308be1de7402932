/*
 * Runs one HTTP request per call on a new background thread and hands the body, or a JSON-shaped
 * error text, to TOTAjaxRequest together with the caller's callback name. request splits the query
 * off the URL, writes it as the request body and reads the answer into a single string. Every
 * failure becomes a fixed error text, so the callback always receives something.
 */
package com.galvitec.tools.ajaxrequest;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class AjaxTest
{
	/**
	 * Connect timeout in milliseconds.
	 */
	private static final int DEFAULT_CONNECTION_TIMEOUT = 2000;
	/**
	 * Zero is HttpURLConnection's value for no read timeout, so a stalled server keeps the worker
	 * thread waiting.
	 */
	private static final int DEFAULT_READ_TIMEOUT = 0;
	
	/**
	 * Left at 0, so request uses GET; 1 would select POST.
	 */
	private static int METHOD_POST = 0; // 0=GET / 1=POST;
	
	public AjaxTest()
	{
		super();
	
	}



	public void execute(final String url, final String func)
	{
		new Thread(new Runnable(){
			public void run() {
				// Slot 0 holds the response and slot 1 the callback name; ajaxResponse reads them
				// in that order.
				ArrayList<StringBuilder> arr = new ArrayList<StringBuilder>();	
				arr.add( request(url) );
				arr.add( new StringBuilder(func) );			
				TOTAjaxRequest.callAjaxResponse( arr.toArray( new StringBuilder[0] ) );
			}
		}).start();
	}
	
	public static StringBuilder convertStreamToString(InputStream is)
			throws Exception {

		// readLine drops line endings, so a multi-line body arrives joined into one line.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;

		while ((line = reader.readLine()) != null) {
			sb.append("" + line);
		}

		is.close();

		return sb;

	}
	
	static StringBuilder request(String txturl) 
	{
		StringBuilder urlcontent = new StringBuilder("");
		try
		{
			String params = "";
			
			// Splits at every '?': the first part is the address and the rest are rejoined with
			// '?' as params, e.g. "h/a?x=1?y=2" gives address "h/a" and params "x=1?y=2".
			String arr[] = txturl.split("\\?");
			
			URL site = new URL(arr[0]);
			
			if( arr.length > 1 )
			{
				for( int i=1; i<arr.length; i++ )
				{
					params += (( params != "" ) ? "?" : "") + arr[i];
				}
			}
			Log.d("","HERE=>"+txturl);
			HttpURLConnection urlConn = null; 
			String method = (METHOD_POST == 1) ? "POST" : "GET";
			
			try 
			{
				urlConn = (HttpURLConnection) site.openConnection();
				
				urlConn.setRequestMethod(method);
				urlConn.setDoOutput(true);
				urlConn.setConnectTimeout( DEFAULT_CONNECTION_TIMEOUT );
				urlConn.setReadTimeout( DEFAULT_READ_TIMEOUT );
				
				//Write the params
				if( params != null && !params.equals("") )
				{
					Log.d("","PARAMS:"+params);
					OutputStream os = urlConn.getOutputStream();
					// The query is sent as a UTF-8 request body rather than in the URL.
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
					writer.write( params );
					writer.flush();
					writer.close();
					os.close();
				}
				
                urlConn.connect();

                InputStream in = urlConn.getInputStream();
                
                urlcontent = convertStreamToString(in);
			}
			// exceptions
			catch( IOException e )
			{
				// Failures of connect, write or read become error texts with status 0, told apart
				// only by their code suffix.
				urlcontent = new StringBuilder("{\"status\":0,\"errmsg\":\"Check your connection (0x1)\"}");
			}
			catch( Exception e )
			{
				urlcontent = new StringBuilder("{\"status\":0,\"errmsg\":\"Check your connection (0x2)\"}");
			}
			finally
	        {	
				urlConn.disconnect();
	        }
		}
		catch (MalformedURLException e) {
			urlcontent = new StringBuilder("{\"status\":0,\"errmsg\":\"Error on url (0x3)\"}");
		}
		Log.d("","content =>"+urlcontent);
		
		// Empty response falls back to an error message
		if( urlcontent.length() == 0 ) urlcontent = new StringBuilder("{\"status\":0,\"errmsg\":\"No data received (0x4)\"}");
		
		return urlcontent;
	}	

}
