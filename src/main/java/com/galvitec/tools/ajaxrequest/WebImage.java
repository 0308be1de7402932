package com.galvitec.tools.ajaxrequest;

public class WebImage 
{
	public static boolean get( String path, String filename, String url )
	{
		return false;
	}
	
	public static String get2( String url )
	{
		return null;
	}
}
