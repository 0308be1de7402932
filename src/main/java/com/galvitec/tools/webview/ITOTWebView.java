/*
 * Declares an empty interface with no methods or constants.
 */
package com.galvitec.tools.webview;

public interface ITOTWebView {
	
}
