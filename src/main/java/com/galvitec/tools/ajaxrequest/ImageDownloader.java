/*
 * Downloads the URL carried in this thread's name, formatted
 * "url<separator>filename<separator>callback", into the downloadedimages folder and, only on
 * success, reports the saved file's full path with the callback.
 */
package com.galvitec.tools.ajaxrequest;

public class ImageDownloader extends Thread
{
	@Override
	public void run() 
	{
		String [] s = Thread.currentThread().getName().split("@asd@123@");
		String func = s[2];
		String url = s[0];
		String filename = s[1];
		String path = TOTAjaxRequest.BASE_PATH + "downloadedimages";
		
		boolean works = WebImage.get(path, filename, url);
		
		StringBuilder [] list = {
			 new StringBuilder(path+"/"+filename) , 
			 new StringBuilder(func)
		};
		
		if( works == true )
		{
			TOTAjaxRequest.callAjaxResponse(list);
		}
	}
}
