/*
 * Reports the absolute path of the external storage root, and whether that storage is mounted
 * writable; a read-only mount counts as absent.
 */
package com.galvitec.tools.ajaxrequest;

import android.os.Environment;

public class FileManagement
{
	public static String getSdcardPath()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static boolean hasSdCard()
	{
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}
}
