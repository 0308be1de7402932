/*
 * Downloads one URL to a file through a temporary ".part" file, which is renamed only after the
 * whole body arrived.
 */
package com.galvitec.tools.ajaxrequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class WebImage 
{
	// Saves the body of url as path/filename; true only when the whole body of a successful
	// answer was saved, else nothing is left behind and an earlier file stays.
	public static boolean get( String path, String filename, String url )
	{
		File part = new File( path, filename + ".part" );
		try
		{
			URLConnection conn = new URL( url ).openConnection();
			// Only HTTP answers are status-checked; any code outside 200 to 299 refuses the
			// download, e.g. 404 / 100 gives 4.
			if( conn instanceof HttpURLConnection && ((HttpURLConnection) conn).getResponseCode() / 100 != 2 )
			{
				return false;
			}
			new File( path ).mkdirs();
			long length = conn.getContentLengthLong();
			long saved = 0;
			try( InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream( part ) )
			{
				byte [] buffer = new byte[8192];
				int n;
				while( (n = in.read( buffer )) != -1 )
				{
					out.write( buffer, 0, n );
					saved += n;
				}
			}
			// A length of -1 means the server declared none, so any byte count is accepted; a
			// declared 5000 with 4096 saved counts as cut off, and the part file is deleted.
			if( length < 0 || saved == length )
			{
				return part.renameTo( new File( path, filename ) );
			}
		}
		catch( IOException e )
		{
		}
		part.delete();
		return false;
	}
	
	public static String get2( String url )
	{
		return null;
	}
}
