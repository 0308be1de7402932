/*
 * Hosts a full-screen web page and connects it to the device. onCreate binds the helper classes to
 * this activity, loads local pages into the shared web view, hides the system bars and asks for
 * any missing permissions. The static methods reach the running instance through mActivity, so
 * onCreate must run before any of them. Native events such as back, pause, resume and SMS text
 * passed to receiveSMS reach the page as JavaScript strings that check the target function exists
 * first, and data sent back (stored text, device id) goes to callback names the page supplies.
 * Asset sounds are kept in a map by name, stopped on pause and restarted on resume.
 */
package com.galvitec.kinuca;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;

import com.galvitec.tools.ajaxrequest.TOTAjaxRequest;
import com.galvitec.tools.network.TOTNetwork;
import com.galvitec.tools.webview.TOTWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MainActivity extends Activity {

    /**
     * Set to the newest instance in onCreate; it stays null until then, so the static helpers and
     * shared() depend on onCreate having run.
     */
    static Activity mActivity;
    String mSchemeSTR = null;
    public final int PERMISSION_REQUEST_CODE = 1001;
    /**
     * Keyed by asset path, so playing the same name again reuses its player instead of creating a
     * second one.
     */
    public HashMap<String, MediaPlayer> soundPlayers = new HashMap<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The keep-screen-on flag is set before super.onCreate, so it is already in place when the
        // window is first shown.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate( savedInstanceState );

        // The helpers get the activity before setContentView and before their shared() calls,
        // which may need it to create their views.
        TOTWebView.mActivity = this;
        setContentView( R.layout.activity_main );

        TOTNetwork.mActivity = this;
        TOTNetwork.shared();

        new TOTAjaxRequest( this );

        mActivity = this;

        UiChangeListener();
        getPermissions();

        TOTWebView.shared();

        // blank.html is loaded and shown first, then index.html replaces it and the web view is
        // sized and placed at the origin.
        TOTWebView.ndk_loadLocalFile("blank.html");
        TOTWebView.ndk_show();

        TOTWebView.ndk_loadLocalFile("index.html");
        TOTWebView.ndk_setSize(-1,-1);
        TOTWebView.ndk_setPosition( 0,0 );
    }

    /* SINGLETON */
    static public MainActivity shared() {
        // Casts the static reference, so this returns null before the first onCreate.
        return (MainActivity) mActivity;
    }

    @Override
    protected void onNewIntent (Intent intent) {
        if (intent != null) {
            // Storing the new intent lets getScheme read the data of the latest launch rather than
            // the first one.
            setIntent(intent);
        }
    }

    public String getScheme () {
        // Reads the intent of the static instance, not necessarily this one; with no data URI the
        // result is "".
        Uri data = mActivity.getIntent().getData();

        if( data != null )
            this.mSchemeSTR = data.toString();
        else
            this.mSchemeSTR = "";

        return this.mSchemeSTR;
    }

    public void getPermissions()
    {
        String [] Permission = {
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET,
                Manifest.permission.READ_PHONE_STATE};

        ArrayList<String> p = new ArrayList<String>();

        for( String i : Permission )
        {
            // Only permissions not yet granted are collected, so if all are granted, no request is
            // made.
            if(ContextCompat.checkSelfPermission(this, i) != PackageManager.PERMISSION_GRANTED ) // if the permission is NOT granted
                p.add( i );
        }

        if( p.size() > 0 ) // if any permission is NOT granted, try to get them
        {
                String [] ask = p.toArray( new String[0] );
                ActivityCompat.requestPermissions( this, ask ,  PERMISSION_REQUEST_CODE );
        }

    }

    public void requestSMSPermission()
    {
        String [] Permission = {
                Manifest.permission.RECEIVE_SMS};

        ArrayList<String> p = new ArrayList<String>();

        for( String i : Permission )
        {
            if(ContextCompat.checkSelfPermission(this, i) != PackageManager.PERMISSION_GRANTED ) // if the permission is NOT granted
                p.add( i );
        }

        if( p.size() > 0 ) // if any permission is NOT granted, try to get them
        {
            String [] ask = p.toArray( new String[0] );
            // Uses its own request code, 1002, so its result can be told apart from the startup
            // request, 1001.
            ActivityCompat.requestPermissions( this, ask ,  1002 );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // The result is only passed to the superclass, so this class does not act on a refusal.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    public void onWindowFocusChanged (boolean hasFocus)
    {
        super.onWindowFocusChanged( hasFocus );

        if( hasFocus ) {
             // Brings back the same immersive flags each time the window regains focus.
             GoFullscreen();
        }

    }

    public void receiveSMS( final String msg )
    {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.d( "SMSReceive", "SMSReceive message: " + msg );

                // Single quotes are removed, then the rest is escaped, so the text cannot end the
                // quoted JavaScript argument early.
                String m = escapeJsString( msg.replaceAll( "'","") );
                TOTWebView.ndk_sendJS("if( typeof(onReceiveSMS) == 'function' ) onReceiveSMS('"+m+"');");
            }
        });
    }

    private static String escapeJsString( String s )
    {
        StringBuilder sb = new StringBuilder( s.length() );
        for( int i = 0; i < s.length(); i++ )
        {
            char c = s.charAt( i );
            if( c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c < 0x20 || c == '\u2028' || c == '\u2029' )
                sb.append( String.format( "\\u%04x", (int) c ) );
            else
                sb.append( c );
        }
        return sb.toString();
    }

    public void UiChangeListener()
    {
        final View decorView = getWindow().getDecorView();
        decorView
                .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // The listener acts only when the fullscreen bit has been cleared, and it
                        // sets again the same flags that GoFullscreen uses.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            // System bars became visible again: hide them
                            decorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
                        }
                    }
                });
    }

    public void GoFullscreen()
    {
        getWindow().getDecorView()
                .setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    public static void startNearbytes()
    {
    }

    public static void stopNearbytes()
    {
    }

    @Override
    public void onBackPressed()
    {
        // Super is not called, so Back never closes the activity by itself; the page's
        // onBackPressed decides what happens.
        TOTWebView.ndk_sendJS( "if('onBackPressed' in window) onBackPressed();" );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Log.d( "OLA", "onMenuPressed" );
        TOTWebView.ndk_sendJS( "if('onMenuPressed' in window) onMenuPressed();" );

        // Returning false means no options menu is shown; the call only tells the page.
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    public void onResume()
    {
        TOTWebView.ndk_sendJS( "if('onResume' in window) onResume();" );
        this.startAllSounds();

        super.onResume();
    }

    @Override
    public void onPause()
    {
        TOTWebView.ndk_sendJS( "if('onPause' in window) onPause();" );
        this.stopAllSounds();

        super.onPause();
    }

    @Override
    public void onStop()
    {
        // Before KitKat, leaving the foreground also finishes the activity.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT )
            this.finish();

        super.onStop();
    }

    public void onDestroy()
    {
        TOTWebView.c_destroy();
        super.onDestroy();
        // Ends the whole process after the web view is destroyed, so static state such as
        // mActivity does not carry over to the next launch.
        System.exit( 0 );
    }

    public void getTicket( String exec )
    {
    }

    public static void backToLocalOrClose()
    {
        //If we are in our application, exit app. If not, go to our page
        MainActivity.mActivity.runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                Log.d( "", "HERE, " + TOTWebView.shared().getUrl() );
                // The current URL is compared with the full asset URL of the html_file string
                // resource; only an exact match closes the app.
                if (TOTWebView.shared().getUrl().equals( "file:///android_asset/" +  MainActivity.mActivity.getString( R.string.html_file) ) ) {
                    MainActivity.closeApp();
                }
                else {
                    TOTWebView.ndk_loadLocalFile( MainActivity.mActivity.getString( R.string.html_file ) );
                }
            }
        });
    }

    public static void closeApp()
    {
        if (mActivity != null){
            // finish leads on to onDestroy, which ends the process.
            mActivity.finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult( requestCode, resultCode, data );
    }

    /*Save-Load functions*/
    public static void saveString( String d )
    {
        try {
            // MODE_PRIVATE replaces any earlier config.txt, so each call keeps only the last
            // string; a write failure is only logged.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(mActivity.openFileOutput( "config.txt", Context.MODE_PRIVATE ));
            outputStreamWriter.write( d );
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e( "Exception", "File write failed: " + e.toString() );
        }
    }

    public static String getString2( )
    {
        StringBuilder ret = new StringBuilder("");

        try {
            // If the file cannot be opened or read, the empty builder is kept and "" is returned.
            InputStream inputStream = mActivity.openFileInput( "config.txt" );

            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader( inputStream );
                BufferedReader bufferedReader = new BufferedReader( inputStreamReader );
                StringBuilder stringBuilder = new StringBuilder();

                // The text is read whole, line breaks included. A missing file yields "".
                int c;
                while ( ( c = bufferedReader.read() ) != -1 ) {
                    stringBuilder.append( (char) c );
                }

                inputStream.close();
                ret = stringBuilder;
            }
        }
        catch (FileNotFoundException e) {
        } catch (IOException e) {
        }

        return ret.toString();
    }

    public static void getString( final String func )
    {
        String ret = getString2();

        // Text of up to 4000 characters goes to func in one call; longer text is split into
        // 4000-character slices passed to loaddata_pending with a last-slice flag.
        if( ret.length() > 4000 )
        {
            int NUMCHARSPENDING = 4000;

            for( int i = 0; i < ret.length(); i += NUMCHARSPENDING )
            {
                // The end index is capped at the length; for 9000 characters the slices are
                // 0–4000, 4000–8000 and 8000–9000, and only the third has the flag 1.
                int e = (i+NUMCHARSPENDING);

                if( e > ret.length() )
                    e = ret.length();

                String s = ret.substring( i, e );

                // Slices are cut before escaping, so a sent slice can hold more than 4000
                // characters once escaped.
                TOTWebView.ndk_sendJS( "loaddata_pending('" + func  +"', '" + escapeJsString( s ) + "', " +  (e == ret.length() ? 1: 0) + ");"  );
            }
        }
        else
        {
            TOTWebView.ndk_sendJS( func + "('" + escapeJsString( ret ) + "');" );
        }
    }

    public static void getID( final String func )
    {
        TelephonyManager mngr = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        String id = null;
        try {
            // getDeviceId needs READ_PHONE_STATE, which getPermissions asks for at startup.
            id = mngr.getDeviceId();
        } catch (SecurityException e) {
            // Without READ_PHONE_STATE the page gets the same answer as a device without an id
        }

        // A null id is joined into the script as the text null inside quotes.
        TOTWebView.ndk_sendJS( func + "('" + id + "');" );
    }

    public static  void goToWeb( String url )
    {
        String s = "http://" + url;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(s));
        mActivity.startActivity(i);
    }

    public void openEmail( final String email )
    {
        this.runOnUiThread( new Runnable() {
            @Override
            public void run()
            {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + email));
                try {
                    // Failures such as no app handling mailto: are swallowed, so nothing happens
                    // and the caller is not told.
                    MainActivity.this.startActivity(i);
                } catch (Exception e2) {
                }
            }
        } );
    }

    public void openTel( final String tel )
    {
        this.runOnUiThread( new Runnable() {
            @Override
            public void run()
            {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse( "tel:" + tel ));
                try {
                    MainActivity.this.startActivity(i);
                } catch (Exception e2) {
                }
            }
        } );

    }

    public static void staticPlaySound( String name, boolean loop )
    {
        ((MainActivity) mActivity).playSound( name, loop );
    }

    public static void staticStopSound( String name )
    {
        ((MainActivity) mActivity).stopSound( name );
    }

    public void stopSound( String name )
    {
        MediaPlayer mp = null;

        if( soundPlayers.containsKey( name ) ) {

            mp = soundPlayers.get( name );

            // The player is stopped and reset but kept in the map, so a later playSound with the
            // same name reuses it.
            if( mp.isPlaying() )
            {
                mp.stop();
                mp.reset();
            }
        }
    }

    public void playSound( String name, boolean loop )
    {
        MediaPlayer mp = null;
        if( soundPlayers.containsKey( name ) ) {

            mp = soundPlayers.get( name );

            // A player that is still playing is stopped and reset before a new data source is set
            // on it.
            if( mp.isPlaying() )
            {
                mp.stop();
                mp.reset();
            }
        }
        else {
            mp = new MediaPlayer();
        }

        try {
            // name is a path inside the app assets; the descriptor is closed once the player has
            // its own reference to the range.
            AssetFileDescriptor descriptor = getAssets().openFd( name);
            mp.setDataSource( descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength() );
            descriptor.close();

        } catch (IllegalArgumentException e) { e.printStackTrace(); }
        catch (IllegalStateException e) { e.printStackTrace(); }
        catch (IOException e) {      e.printStackTrace(); }


        try { mp.prepare(); }
        catch (IllegalStateException e) {    e.printStackTrace();               }
        catch (IOException e) {    e.printStackTrace();    }
        mp.start();
        mp.setLooping( loop );
        // Stored even when it already was there, so the map always holds the player last used for
        // this name.
        soundPlayers.put( name, mp );
    }

    public void stopAllSounds() {
        Iterator<String> keySetIterator = soundPlayers.keySet().iterator();
        List<String> removeKeys = new ArrayList<>();
        while( keySetIterator.hasNext()) {
            String key = keySetIterator.next();
            MediaPlayer mp = soundPlayers.get(key);
            if( mp != null ) {
                // Non-looping sounds are dropped from the map and released after stopping
                if( mp.isLooping() == false) {
                    // Keys are collected and removed after the loop because removing from the map
                    // while iterating its key set would throw ConcurrentModificationException.
                    removeKeys.add(key);
                }
                if( mp.isPlaying() ) {
                    mp.stop();
                }
            }
        }
        for( String key : removeKeys ) {
            // release frees the player's native resources; these players are never used again.
            soundPlayers.remove( key ).release();
        }
    }

    public void startAllSounds() {
        Iterator<String> keySetIterator = soundPlayers.keySet().iterator();
        while( keySetIterator.hasNext()) {
            String key = keySetIterator.next();
            MediaPlayer mp = soundPlayers.get(key);

            // After stopAllSounds only looping players remain, so each is rebuilt from its asset,
            // prepared, started and set to loop.
            mp.stop();
            mp.reset();

            try {
                AssetFileDescriptor descriptor = getAssets().openFd( key);
                mp.setDataSource( descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength() );
                descriptor.close();

            } catch (IllegalArgumentException e) { e.printStackTrace(); }
            catch (IllegalStateException e) { e.printStackTrace(); }
            catch (IOException e) {      e.printStackTrace(); }

            try { mp.prepare(); }
            catch (IllegalStateException e) {    e.printStackTrace();               }
            catch (IOException e) {    e.printStackTrace();    }
            mp.start();
            mp.setLooping( true );
        }
    }

    public static void goToFacebook( String path )
    {
        try
        {
            // Throws when the named app is not installed, which sends control to the web fallback;
            // any failure to start its URI also falls back.
            mActivity.getPackageManager().getPackageInfo( "com.facebook.katana", 0 );

            Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse("fb://profile/"+path ) );
            mActivity.startActivity( intent );
        }
        catch (Exception e)
        {
            mActivity.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/" + path ) ) );
        }
    }

    public void screenshot()
    {
        Date now = new Date();
        // The timestamp makes the file name, one file per second; a second capture in the same
        // second overwrites it.
        CharSequence stamp = android.text.format.DateFormat.format("yyyy-MM-dd_HH-mm-ss", now);

        try {
            String mPath = Environment.getExternalStorageDirectory().toString() + "/" + stamp + ".jpg";

            View v1 = getWindow().getDecorView().getRootView();
            v1.setDrawingCacheEnabled(true);
            // createBitmap copies the cached drawing, so the bitmap is still valid after the cache
            // is turned off on the next line.
            Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
            v1.setDrawingCacheEnabled(false);

            File imageFile = new File(mPath);

            try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
                int quality = 100;
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                outputStream.flush();
            }

            // The share sheet opens only after the JPEG is fully written and the stream closed by
            // try-with-resources.
            openShare( imageFile );

        } catch (Throwable e) {
            // Several error may come out with file handling or OOM
            e.printStackTrace();
        }
    }

    public void openShare( File img )
    {
        Intent mIntent = new Intent(Intent.ACTION_SEND);
        mIntent.setType("image/*");
        // Shares a plain file URI to the image on external storage, with "Enviar" as the chooser
        // title.
        Uri mUri = Uri.fromFile(img);
        mIntent.putExtra(Intent.EXTRA_STREAM, mUri);
        startActivity(Intent.createChooser(mIntent, "Enviar"));
    }
}
