/*
 * Exposes methods that page JavaScript calls on the WebView's bridge thread, not the UI thread,
 * under the name TOTWebView registers. Ajax requests and their result pickup go to TOTAjaxRequest,
 * and view flags go to TOTWebView. Tap commands are routed by name to MainActivity; work that
 * touches views is posted to the UI thread.
 */
package com.galvitec.tools.webview;

import android.content.Context;

import com.galvitec.kinuca.MainActivity;
import com.galvitec.tools.ajaxrequest.TOTAjaxRequest;

public class JavascriptInterface {
     Context myApp;
    /** Instantiate the interface and set the context */
     public JavascriptInterface(Context c) {
          myApp = c;
     }
          
     @android.webkit.JavascriptInterface
     public String getPendingAjaxResult( String id ) {
    	 // Returns "callback#body" once for an id announced by ajax_get_response_android, or an
    	 // empty string.
    	 return TOTAjaxRequest.shared().getPendingResponse( id );
     }
          
     @android.webkit.JavascriptInterface
     public String getString() {
    	 return MainActivity.getString2();
     }
     
     @android.webkit.JavascriptInterface
     public void tap(String command, String param) {
	    String [] params = { command, param };
        // Type 2 marks a named command with one text argument.
        this.receiveActionFromWebView(2, params);
     }
     
     @android.webkit.JavascriptInterface
     public void loaded() { 
    	// Marks the page loaded before announcing it; onTouchEvent ignores all touches while this
    	// flag is false.
    	TOTWebView.shared().setLoaded( true );
        String [] params = { "loaded", "" };
        this.receiveActionFromWebView(1, params);
     }

     @android.webkit.JavascriptInterface
     public void setUpdateting( boolean v ) {
    	 // Called from the bridge thread; onTouchEvent reads the flag on the UI thread.
    	 TOTWebView.shared().setUpdateting( v );
     }
     
     @android.webkit.JavascriptInterface
     public void setBlockTouch( boolean v ) {
    	 TOTWebView.shared().setBlockTouch( v );
     }
     
     @android.webkit.JavascriptInterface
     public void ajax( String url, String func ) {
    	 TOTAjaxRequest.ajax( url, func );
     }
    	
    /**
     * Matches command names case-insensitively; an unknown name or any type other than 2 does
     * nothing.
     */
    public void receiveActionFromWebView( int type, String[] params )
    {
        if( type == 2 )
        {
        	if( params[0].equalsIgnoreCase("closeApp") )		{ MainActivity.closeApp(); }
        	else if( params[0].equalsIgnoreCase("saveString") ) { MainActivity.saveString( params[1] ); }
        	else if( params[0].equalsIgnoreCase("getString") )	{ MainActivity.getString( params[1] ); }
        	else if( params[0].equalsIgnoreCase("getId") )		{ MainActivity.getID( params[1] ); }
        	else if( params[0].equalsIgnoreCase("playSound") )	{ MainActivity.staticPlaySound( params[1], false ); }
        	else if( params[0].equalsIgnoreCase("playSoundLoop") )	{ MainActivity.staticPlaySound( params[1], true ); }
        	else if( params[0].equalsIgnoreCase("stopSound") )	{ MainActivity.staticStopSound( params[1] ); }
        	else if( params[0].equalsIgnoreCase("goToWeb") )	{ MainActivity.goToWeb( params[1] ); }
        	else if( params[0].equalsIgnoreCase("openEmail") )	{ MainActivity.shared().openEmail(params[1]); }
        	else if( params[0].equalsIgnoreCase("openTel") )	{ MainActivity.shared().openTel(params[1]); }
        	else if( params[0].equalsIgnoreCase("backToLocalOrClose") )	{ MainActivity.backToLocalOrClose(); }
        	else if( params[0].equalsIgnoreCase("requestSMSPermission") )	{ MainActivity.shared().requestSMSPermission(); }
        	else if( params[0].equalsIgnoreCase("screenshot") )	{ 
        		// Posted because bridge calls arrive off the UI thread.
        		MainActivity.shared().runOnUiThread(new Runnable(){
        			public void run() {
    					MainActivity.shared().screenshot();
        			}
        		});
        	}
        	else if( params[0].equalsIgnoreCase("getScheme") )	{
        		// The argument is "callback#tag"; e.g. "onScheme#a" sends onScheme('a','<scheme>')
        		// back to the page.
        		final String [] e = params[1].split("#");
        		// getScheme and sendJS run on the UI thread, where WebView calls must happen.
        		MainActivity.shared().runOnUiThread(new Runnable(){
        			public void run() {
        				String s =MainActivity.shared().getScheme();
        				TOTWebView.shared().sendJS( e[0] +"('"+ e[1] +"','"+ s + "');" );
        			}
        		});
        	}
        	
        } 		
    }

}
