/*
 * Downloads the square profile picture for the id carried in this thread's name, which must be
 * "fbid<separator>callback", into the fbphotos folder, and reports the id with the callback only
 * when the save succeeded.
 */
package com.galvitec.tools.ajaxrequest;

public class FBImageDownloader extends Thread
{
	@Override
	public void run() 
	{
		String [] s = Thread.currentThread().getName().split("@asd@123@");
		String func = s[1];
		String fbid = s[0];
		
		String filename = "fbphoto_"+fbid+".jpg";
		String url = "http://graph.facebook.com/"+fbid+"/picture?type=square";
		String path = TOTAjaxRequest.BASE_PATH + "fbphotos";
		
		boolean works = WebImage.get(path, filename, url);
		
		StringBuilder [] list = {
			 new StringBuilder(fbid) , 
			 new StringBuilder(func)
		};
		
		if( works == true )
		{
			TOTAjaxRequest.callAjaxResponse(list);
		}
	}
}
