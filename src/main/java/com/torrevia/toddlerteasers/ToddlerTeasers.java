/*
 * Hosts the OpenGL view and acts as the Java bridge for native game code, which calls the static
 * methods here. Those methods reach the live activity through the static myself field, so onCreate
 * must run before any of them. The bridge plays sound through a SoundPool and music through a
 * MediaPlayer, and lays a text field and an ad web view over the GL surface. It also runs
 * downloads and form posts on worker threads, takes photos through pick and crop activities, and
 * handles billing and push registration. Results go back to native code through GL2JNILib, mostly
 * posted to the UI thread. The shouldRestoreFromStop flag decides whether onStop finishes the
 * activity, so every flow that opens another activity sets it first.
 */
package com.torrevia.toddlerteasers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;

public class ToddlerTeasers extends Activity
{
    /**
     * Request codes given to startActivityForResult and matched in onActivityResult's switch, so
     * the three values must stay distinct.
     */
    private static final int CROP_FROM_CAMERA = 1889;
    private static final int PICK_FROM_CAMERA = 1887;
    private static final int PICK_FROM_GALLERY = 1886;
	
	/**
	 * Set in onCreate to the instance being created. Every static entry point dereferences it, so
	 * native code must not call in before onCreate has run.
	 */
	static ToddlerTeasers myself;
	/**
	 * Created anew in each onStart and released in onStop. sound_play loads into it, and its load
	 * listener starts playback.
	 */
	public SoundPool _sounds;
	/**
	 * Stays null until the first music_play call creates it. music_pause and music_stop do nothing
	 * while it is null.
	 */
	public MediaPlayer _music = null;
    GL2JNIView mView;
    public String imageFullFileName;
	/**
	 * Computed once, when the class loads, from the external storage root. ensureSDCardAccess
	 * creates the directory on demand.
	 */
	static public  String mScreenshotPath = Environment.getExternalStorageDirectory() + "/Pictures";
	/**
	 * Background looper for the UIHandler messages sent by showDialogue. It is created on the
	 * first call and then reused.
	 */
	static HandlerThread uiThread = null;
	public boolean isInit=false;
	public String apkFilePath = null;
	public String absolutePath = null;
	public String cachePath = null;
	public String externalPath = null;
	/**
	 * Set to true just before email, share, camera, gallery or crop activities are started, so
	 * that onStop leaves this activity alive while they are shown. Only the crop result sets it
	 * back to false.
	 */
	public boolean shouldRestoreFromStop = false;
	/**
	 * Maps a download's file name to its fraction done (0 to 1) while loadUrlAsFile runs. The
	 * entry is removed when the download ends, so getDownloadProgress returns -1 both before and
	 * after a download.
	 */
	FilesDictionary filesDict = new FilesDictionary();
	
	public long lastTime;
	/**
	 * True for the camera path and false for the gallery path. The crop result handler deletes the
	 * crop output file only when it is true.
	 */
	public boolean pictureIsCaptured;
	
	ConnectionDetector cd;
	/**
	 * Non-null only while the background server registration runs. onPostExecute clears it, and
	 * onDestroy cancels it if it is still pending.
	 */
	AsyncTask<Void, Void, Void> mRegisterTask;
	AlertDialogManager alert = new AlertDialogManager();
	
	
	private PurchaseDatabase mPurchaseDatabase;
	private BillingService mBillingService;

    private MyPurchaseObserver mMyPurchaseObserver;
    /**
     * Created on the main thread in onCreate and passed to MyPurchaseObserver's superclass.
     */
    private Handler mHandler;

    // Shows incoming push messages
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        // Registered in onCreate only when a connection is present. It shows the intent's
        // "message" extra as a long toast on the application context.
        @Override
        public void onReceive(Context context, Intent intent) {
            String newMessage = intent.getExtras().getString("message");
            Toast.makeText(ToddlerTeasers.this.getApplicationContext(), "New Message: " + newMessage, Toast.LENGTH_LONG).show();
        }
    };
    
	/**
	 * Prefers Settings.Secure.ANDROID_ID. If that is null or empty, it builds a UUID whose high 64
	 * bits come from the ANDROID_ID string's hash, and whose low bits mix the telephony device id
	 * hash, shifted into the upper 32 bits, with the SIM serial hash. Any exception, such as a
	 * missing telephony permission, is logged and "" is returned.
	 */
	public static  String uniqueID()
	{
		String my_android_id;
		
		// android id is unique id: it is deterministic for our device
		try
		{
			my_android_id = android.provider.Settings.Secure.getString( myself.getBaseContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			if (my_android_id != null && my_android_id.length() > 0)
				return my_android_id;
			
	        final TelephonyManager tm = (TelephonyManager) myself.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
	  		
	  		final String tmDevice, tmSerial, androidId;
	  		// Prefixing with "" turns a null id into the text "null", so a missing value still
	  		// hashes to a fixed number instead of throwing.
	  		tmDevice = "" + tm.getDeviceId();
	  		tmSerial = "" + tm.getSimSerialNumber();
	  		// This point is reached only when ANDROID_ID was null or empty, so this string becomes
	  		// "null" or "".
	  		androidId = "" + android.provider.Settings.Secure.getString(myself.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
	  		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
			
	  		return deviceUuid.toString();
		}
		catch(Exception e)
		{
			Log.e("TTE", String.format("uniqueID crash, error %s", e.getMessage()));
		}
		
		return "";
	}
	
	
	/**
	 * The release string, for example "4.2.2". deviceVersion returns the same value under another
	 * name for the query strings.
	 */
	public static  String osVer()
	{
		return android.os.Build.VERSION.RELEASE;
	}
	
	/**
	 * Build.DEVICE and Build.MODEL are sent as devicename and devicemodel in the ad and server
	 * query strings.
	 */
	public static  String deviceName()
	{
		return android.os.Build.DEVICE;
	}
	public static  String deviceModel()
	{
		return android.os.Build.MODEL;
	}
	public static  String deviceVersion()
	{
		return osVer();
	}
	
    
	/**
	 * Cuts at the last period, so "song.mp3" becomes "song", "a.b.ogg" becomes "a.b", and "song"
	 * is returned unchanged.
	 */
	public static String removeExtention(String filePath) {
	    String name = filePath;

	    final int lastPeriodPos = filePath.lastIndexOf('.');
	    if (lastPeriodPos != -1) {
	        name = filePath.substring(0, lastPeriodPos);
	    }
	    return name;
	}
	

	/**
	 * Resolves a file name such as "tap.ogg" to the raw resource "tap" in this package.
	 * getIdentifier returns 0 when there is no such resource, which is why callers test for an id
	 * greater than 0.
	 */
	public int RawResourceFileID(String fileName) throws IOException {
		String fileNoExtension = removeExtention(fileName);
        
        String resourceName = getPackageName() + ":raw/" + fileNoExtension;
        return getResources().getIdentifier(resourceName, null, null );
	}
	
	/**
	 * Walks dir recursively and deletes each file or directory last modified more than numDays
	 * days ago, returning how many deletions succeeded. With numDays = 1, the cutoff is now minus
	 * 86,400,000 ms. If listFiles fails and returns null, the exception is caught and logged, and
	 * the count so far is returned.
	 */
	static int clearCacheFolder(final File dir, final int numDays) {

	    int deletedFiles = 0;
	    if (dir!= null && dir.isDirectory()) {
	        try {
	            for (File child:dir.listFiles()) {

	                //first delete subdirectories recursively
	                if (child.isDirectory()) {
	                    // Children are cleared before their parent's age test because File.delete
	                    // fails on a non-empty directory, and a failed delete is not counted.
	                    deletedFiles += clearCacheFolder(child, numDays);
	                }

	                //then delete the files and subdirectories in this dir
	                //only empty directories can be deleted, so subdirs have been done first
	                if (child.lastModified() < new Date().getTime() - numDays * DateUtils.DAY_IN_MILLIS) {
	                    // The cutoff is recomputed from the clock for each child.
	                    if (child.delete()) {
	                        deletedFiles++;
	                    }
	                }
	            }
	        }
	        catch(Exception e) {
	            Log.e("TTE", String.format("Failed to clean the cache, error %s", e.getMessage()));
	        }
	    }
	    return deletedFiles;
	}
	
	/**
	 * The view is looked up by resource name on the calling thread, but reload is posted to the UI
	 * thread because WebView calls must run there.
	 */
	static void reloadAds()
	{
		int id = myself.getResources().getIdentifier("webview", "id", myself.getPackageName());
        final WebView webview = myself.findViewById(id);
				
		myself.runOnUiThread(new Runnable() {
			public void run()
            {
        		webview.reload();
            }
		 });	
		
	}
	/**
	 * Returns an int rather than a boolean for native callers. It gives 1 when the active network
	 * is connected or connecting, and 0 when there is no active network.
	 */
	static int isOnline() 
	{
	    ConnectivityManager cm = (ConnectivityManager)myself.getSystemService(Context.CONNECTIVITY_SERVICE);     
	    boolean b=(cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting());
	     return b ? 1 : 0;
	}

	/**
	 * A non-zero request is turned into 0 when ConnectionDetector reports no connection, so ads
	 * are never shown offline. INVISIBLE keeps the view's layout space, whereas showTextEdit uses
	 * GONE.
	 */
	static void showAds(int requestedShow)
	{
		
		if (requestedShow != 0 && (!myself.cd.isConnectingToInternet()))
		{
			requestedShow = 0;
		}
		final int show = requestedShow;
		
		int id = myself.getResources().getIdentifier("webview", "id", myself.getPackageName());
        final WebView webview = myself.findViewById(id);
		
				
		myself.runOnUiThread(new Runnable() {
			public void run()
            {
        		if (show != 0)
        		{
        			webview.setVisibility(View.VISIBLE);
        		}
        		else
        		{
        			webview.setVisibility(View.INVISIBLE);
        		}
            }
		 });	
		
		
	}
    /**
     * Builds the view tree with the GL surface at the bottom, resolves storage paths, clears old
     * cache files, and starts billing. It then sizes the text field and ad view, loads the ad
     * page, and registers for push messages when online. Any failure in the first block is
     * rethrown, so the activity does not start half set up.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (icicle != null)
        {
        	icicle.getLong("saved");
        }
        // Go fullscreen
        myself = this;
        // Fullscreen is set before setContentView so the window is laid out without the status
        // bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mView = new GL2JNIView(getApplication(), this);
        
        try {
	        // Layouts and ids are looked up by name through getIdentifier instead of generated R
	        // constants, and the same pattern is used throughout this class.
	        int resourceId = getResources().getIdentifier("main", "layout", getPackageName());
	        setContentView(resourceId);
	        
	        int resid = getResources().getIdentifier("layout_main", "id", getPackageName());
	        
	        FrameLayout layout = findViewById(resid);
	        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams( 
	        	    FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT); 
	        // Inserting at index 0 puts the GL surface under the layout's other children, so the
	        // text field and ad view draw above it.
	        layout.addView(mView, 0,frameParams);
	        
	        lastTime = System.currentTimeMillis();
	        PackageManager packMgmr = getPackageManager();

	        // The APK path is taken from this fixed package name rather than getPackageName(). If
	        // that package is not installed, creation aborts with a RuntimeException.
	        String packageName = "com.toddlerteasers.shapes";
	        
	        ApplicationInfo applicationInfo = null;
	        try {
	            applicationInfo = packMgmr.getApplicationInfo(packageName, 0);
	        } catch (PackageManager.NameNotFoundException e) {
	            e.printStackTrace();
	            throw new RuntimeException("Unable to locate assets, aborting...");
	        }
	        apkFilePath = applicationInfo.sourceDir;	     
	        
	        absolutePath = getFilesDir().getAbsolutePath(); 
	        cachePath = getCacheDir().getAbsolutePath(); 

	        String state = Environment.getExternalStorageState();

	        // externalPath stays null without mounted external storage, and loadUrlAsFile then
	        // falls back to absolutePath.
	        if (Environment.MEDIA_MOUNTED.equals(state)) {
	            File file = Environment.getExternalStorageDirectory();
	            externalPath = file.getAbsolutePath() + "/toddlerteasers";
	            
	        } else {
	            externalPath  = null; // No SDCard
	        }
	        
	        lastTime = System.currentTimeMillis();
	        // Each creation removes cache entries older than one day, which includes downloaded or
	        // cached sound files left there.
	        ToddlerTeasers.clearCacheFolder(this.getCacheDir(), 1);
	        
	        // purchase inits
	        mHandler = new Handler();
	        // The observer is registered with ResponseHandler before checkBillingSupported is
	        // called, so that it is in place to receive the answer. onStart registers it again on
	        // each start.
	        mMyPurchaseObserver = new MyPurchaseObserver(mHandler);
	        mBillingService = new BillingService();
	        mBillingService.setContext(this);
	        mPurchaseDatabase = new PurchaseDatabase(this);

	        ResponseHandler.register(mMyPurchaseObserver);
	        mBillingService.checkBillingSupported();
        } catch (Exception e) {
        	// Wraps checked and unchecked failures alike, so problems with the layout, package
        	// lookup or billing stop the activity.
        	throw new RuntimeException(e);
        }
        
        int textInputId = myself.getResources().getIdentifier("textinput", "id", myself.getPackageName());
        EditText edit = myself.findViewById(textInputId);
        
        RelativeLayout.LayoutParams params =
        	    (RelativeLayout.LayoutParams)edit.getLayoutParams();
        
        // Sizes are scaled from a 320x480 reference. On a 480x800 screen, the top margin is
        // 480*113/320 = 169, the left margin is 60, the height is 800*50/480 = 83, the width is
        // 330, and the text size is 24 sp. Integer division truncates each result.
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();    
        params.setMargins(0,displayMetrics.widthPixels*113/320,0,0);
        params.leftMargin = displayMetrics.widthPixels*40/320;
		params.height = displayMetrics.heightPixels*50/480;        
        params.width = displayMetrics.widthPixels * 220 / 320;
        edit.setLayoutParams(params);
        edit.setTextSize(displayMetrics.widthPixels * 16 / 320);
        
        int webviewId = myself.getResources().getIdentifier("webview", "id", myself.getPackageName());
        final WebView webview = myself.findViewById(webviewId);
        
        RelativeLayout.LayoutParams webviewParams =
        	    (RelativeLayout.LayoutParams)webview.getLayoutParams();
        
        // The ad view gets the same top margin and height as the text field but spans the full
        // screen width, since 320/320 is 1.
        webviewParams.setMargins(0,displayMetrics.widthPixels*113/320,0,0);
		webviewParams.height = displayMetrics.heightPixels*50/480;        
        webviewParams.width = displayMetrics.widthPixels * 320/ 320;
        
        // Carries the same client and device fields that loadUrlAsString appends to server posts.
        String uparams = "?size=640&on=android&clientid=" + uniqueID() + "&appname=shapes&appversion=5.1.1&devicename="  + deviceName() + "&devicemodel=" + deviceModel() +  "&deviceversion=" + deviceVersion();
        
        webview.loadUrl("http://www.kidsapp.example/ttpush/ads/ad.php" + uparams);
 
        webview.setLayoutParams(webviewParams);
        // The view starts hidden, and only showAds makes it visible.
        webview.setVisibility(View.INVISIBLE);
       
        // The connection check is made once, here. When offline, the receiver is not registered
        // and GCM is not touched, which is why onDestroy wraps unregisterReceiver in a try block.
        cd = new ConnectionDetector(getApplicationContext());
        
        if (cd.isConnectingToInternet())
        {
        	 // Make sure the device has the proper dependencies.
	        GCMRegistrar.checkDevice(this);

	        // Make sure the manifest was properly set
	        GCMRegistrar.checkManifest(this);
	
	        // The receiver listens for this broadcast action, which carries the text of a push
	        // message.
	        registerReceiver(mHandleMessageReceiver,
	                new IntentFilter("com.torrevia.toddlerteasers.DISPLAY_MESSAGE"));
	
	        // Get GCM registration id
	        final String regId = GCMRegistrar.getRegistrationId(this);
	
	        // Check if regid already presents
	        if (regId.equals("")) {
	        	
	        	// An empty registration id means the device is not yet registered with GCM, so
	        	// registration is started here and completes asynchronously.
	        	GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
	        	
	        } else {
	            // Device is already registered on GCM, check server.
	            if (GCMRegistrar.isRegisteredOnServer(this)) {
	                // Skips registration.
	            } else {
	                // Try to register again, but not in the UI thread.
	                // It's also necessary to cancel the task in onDestroy().
	            	
	                mRegisterTask = new AsyncTask<Void, Void, Void>() {
	
	                    // Runs on a worker thread so the network call to the app's server stays
	                    // off the UI thread.
	                    protected Void doInBackground(Void... params) {
	                        // Register on our server
	                        // On server creates a new user
	                        ServerUtilities.register(ToddlerTeasers.this, regId);
	                        return null;
	                    }
	
	                    protected void onPostExecute(Void result) {
	                        mRegisterTask = null;
	                    }
	
	                };
	                // Starts the background server registration. The task reference is kept so
	                // onDestroy can cancel it.
	                mRegisterTask.execute(null, null, null);
	            }
	        }
        }
        // Logged at error level, so the end of setup shows even with verbose logs filtered out.
        Log.e("TTE", "____END GCM");
    }
    
    public static int purchaseItem(String mSku, String payload)
    {
    	
    	int result = 1;
    	
        // Returns 1 when the billing service accepted the request and 0 otherwise. The purchase's
        // outcome arrives later through MyPurchaseObserver as a transactionEndedWithCode call.
        boolean isPurchased = myself.mBillingService.requestPurchase(mSku, "");
        
        if (isPurchased == false)
        {
        	result = 0;
        }
    	
    	return result;
    }
    
    public static int restoreTransactions()
    {
    	// Returns 1 whether or not the request is sent. The outcome is reported through
    	// onRestoreTransactionsResponse.
    	myself.mBillingService.restoreTransactions();
    	return 1;
    }


    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    protected void onSaveInstanceState(Bundle outState)
    {
        // Writes the marker that onCreate reads back when the activity is recreated from saved
        // state.
        outState.putLong("saved", 1);
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Each start makes a new eight-stream SoundPool, because onStop released the previous one.
     * Each sample plays as soon as it finishes loading, at 0.99 volume, without looping and at
     * normal rate. The delay since the last sound_play call is then handed to native code so
     * pending sounds can be shifted.
     */
    protected void onStart()  
    {
    	Log.w("TTE", "on start");
    	
    	super.onStart();
    	
    	ResponseHandler.register(mMyPurchaseObserver);
    	
    	
    	_sounds = new SoundPool( 8, AudioManager.STREAM_MUSIC, 0 );
    	_sounds.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
    		public void onLoadComplete(SoundPool soundPool, int sampleId, int status) 
    		{
                    // Playback is started here rather than in sound_play, because SoundPool.load
                    // returns before the sample is ready to play.
                    int result = soundPool.play( sampleId, 0.99f, 0.99f, 0, 0, 1.0f );
                    
                    long newTime = new Date().getTime();
                    
                    // The delay is measured from lDateTime, which the most recent sound_play call
                    // set. For example, a call at 1000 ms and a load finishing at 1250 ms give
                    // 0.25 s.
                    final float delta = (newTime - lDateTime) / 1000.0f; 
                    Log.w("TTE", String.format("onLoadComplete %s", delta));
                    
            		
                    // Only delays between 1 ms and 30 s are passed on, so an immediate load or a
                    // stale timestamp shifts nothing.
                    if (delta > 0.001f && delta < 30)
                    {
	                    myself.runOnUiThread(new Runnable() {
	        				public void run()
	                        {
	                    		GL2JNILib.soundLoadComplete();
	                    		GL2JNILib.pendingSoundsShiftAll(delta);
	                        }
	        			 });	
	            		
	                    	Log.w("TTE",String.format("playing %d result: %d status:%d shift: %f", sampleId, result, status, delta));
	            	}
    		}
    	});

    }
	/**
	 * Millisecond time of the last sound_play call. It is written on the caller's thread and read
	 * in the load listener.
	 */
	long lDateTime;

    @Override
    protected void onRestart()  {
    	super.onRestart();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus ) { }
    
    /**
     * Pauses the GL view, the music and all active sound streams. onResume reverses each of these
     * steps.
     */
    @Override
    protected void onPause() {
    	super.onPause();
        mView.onPause();
        ToddlerTeasers.music_pause(true);
    	
    	_sounds.autoPause();
    }
    
    @Override
    protected void onStop()  
    {
    	super.onStop();
    	// The pool is released at every stop. Sounds loaded before the stop are gone, and onStart
    	// builds a new pool.
    	_sounds.release();
    	
    	// Pressing Home or switching apps ends the activity. Only flows that set
    	// shouldRestoreFromStop keep it alive until they return.
    	if (!shouldRestoreFromStop)
    	{
    		Log.w("TTE", "on stop. ASKED TO FINISH shouldRestore?  " + shouldRestoreFromStop);
    		finish();
    	}
    	
    }
    
    @Override protected void onResume() {
    	
    	super.onResume();
    	mView.onResume();
    	ToddlerTeasers.music_pause(false);
    	_sounds.autoResume();         
    }
    
    @Override
    protected void onDestroy() {
    	
    	super.onDestroy();
    	
        // Frees the purchase database and the billing service binding first, then the pending
        // registration task and the push receiver.
        mPurchaseDatabase.close();
        mBillingService.unbind();
    	
    	// get rid of GCM ..
    	
    	 // Cancel AsyncTask
        if (mRegisterTask != null) {
        	mRegisterTask.cancel(true);
        }
        // unregisterReceiver throws when the receiver was never registered, which happens when
        // onCreate ran offline, so the failure is only logged.
        try {
            unregisterReceiver(mHandleMessageReceiver);
            GCMRegistrar.onDestroy(this);
        } catch (Exception e) {
            Log.e("UnRegister Receiver Error", "> " + e.getMessage());
        }
        
        super.onDestroy();
    }
    
     
    /**
     * Each of these text field helpers looks the field up by resource name on every call, so they
     * work whatever ids the generated resources assign.
     */
    public static String getTextFieldContent()
    {
    	int textInputId = myself.getResources().getIdentifier("textinput", "id", myself.getPackageName());
        EditText edit = myself.findViewById(textInputId);
		return edit.getText().toString();
    }
    
    public static void setTextFieldContent(String s)
    {
    	int textInputId = myself.getResources().getIdentifier("textinput", "id", myself.getPackageName());
        EditText edit = myself.findViewById(textInputId);
        // EDITABLE keeps the text in an editable buffer so the user can go on changing it.
        edit.setText(s, TextView.BufferType.EDITABLE);
    }
    
    public static void setTextFieldPlaceholder(String s)
    {
    	int textInputId = myself.getResources().getIdentifier("textinput", "id", myself.getPackageName());
        EditText edit = myself.findViewById(textInputId);
        edit.setHint(s);
    }
    /**
     * numeric chooses the keyboard: 1 gives a number pad, 2 gives email-address text, and any
     * other value gives plain text. When show is 0, the keyboard is hidden and the field is
     * removed from layout with GONE. All view changes are posted to the UI thread.
     */
    public static void showTextEdit(int show, final int requestFocus, final int numeric)
    {
    	int textInputId = myself.getResources().getIdentifier("textinput", "id", myself.getPackageName());
        final EditText edit = myself.findViewById(textInputId);
        
        if (show != 0)
        {
        	myself.runOnUiThread(new Runnable() {
        		public void run()
                {
        			if (numeric == 1)
        			{
        				edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        			}
        			else if (numeric == 2)
        			{
        				edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        			}
        			else
        			{
        				edit.setInputType(InputType.TYPE_CLASS_TEXT);
        			}
        			edit.setVisibility(View.VISIBLE);
        			// bringToFront raises the field above its siblings, including views added
        			// after it, so it stays reachable.
        			edit.bringToFront();
        			// The soft keyboard is requested only when focus is requested as well, and
        			// SHOW_IMPLICIT lets the system decline to show it.
        			if (requestFocus != 0)
        			{
        				edit.requestFocus();
        				InputMethodManager imm = (InputMethodManager) myself.getSystemService(Context.INPUT_METHOD_SERVICE);
        				imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
        			}
                }
        	}); 
        }
        else
        {
        	myself.runOnUiThread(new Runnable() {
                public void run()
                {
            		InputMethodManager imm = (InputMethodManager) myself.getSystemService(Context.INPUT_METHOD_SERVICE);
        			imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        			edit.clearFocus();
        			edit.setVisibility(View.GONE);
                }
            });
        }
    	
    }
    
    /**
     * Takes a boxed Boolean from the bridge. MediaPlayer throws IllegalStateException when pause
     * or start is called in a state that does not allow it, and such errors are only logged here.
     */
    public static void music_pause(Boolean pause)
    {
    	if (myself._music != null)
    	{
	    	try
	    	{
	    	
	    		if (pause)
	    		{
	    			myself._music.pause();
	    		}
	    		else
	    		{
	    			myself._music.start();
	    		}
	    		
	    	}
	    	catch (Exception e)
	    	{
	    		Log.w("TTE", "music pause error.. ");
	    	}
    	}
    }
    
    /**
     * reset returns the player to its idle state, so music_play can set a new data source on the
     * same object. If reset throws, a new player replaces it.
     */
    public static void music_stop()
    {
    	
    	if (myself._music != null)
    	{
	    	try
	    	{
	    		myself._music.reset();
	    	}
	    	catch (Exception e)
	    	{
	    		Log.w("TTE", "reset error.. just won't play");
	    		myself._music = new MediaPlayer();
	    	}
    	}
    	
    }

    /**
     * Creates the player on first use, resets it, and then prepares the new track on a worker
     * thread. The prepared listener starts playback, so music_play returns before any audio
     * begins. A name with no matching raw resource plays nothing and logs nothing.
     */
    public static void music_play(String fname)
	 {
    
    // Lowercased because Android raw resource names may only use lowercase letters.
    final String nameFinal = fname.toLowerCase();

    if (myself._music == null)
    {
    	myself._music = new MediaPlayer();
    
    }
    
   music_stop();
   
    Thread thread = new Thread() 
	{
		
	     public void run() {
	     
	     try
	     {
	         int resourceId = myself.RawResourceFileID(nameFinal);
	    	 
	         if (resourceId > 0)
	         {
	        	
	            AssetFileDescriptor descriptor = myself.getResources().openRawResourceFd( resourceId );
		    	 long start = descriptor.getStartOffset();
		    	 // Despite its name, end holds the entry's length, which is what setDataSource's
		    	 // third argument expects next to the start offset.
		    	 long end = descriptor.getLength();
		    	 
		    	 myself._music.setDataSource(descriptor.getFileDescriptor(), start, end);
		    	 // Closing the descriptor after setDataSource does not stop playback, because
		    	 // setDataSource has already taken the data source from it.
		    	 descriptor.close();

					myself._music.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						public void onPrepared(MediaPlayer mp) {
		   
							mp.start();
						}
					});

					myself._music.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});

					// A synchronous prepare blocks only this worker thread. onPrepared then starts
					// playback.
					myself._music.prepare();
	         }
	     } 
	     catch (FileNotFoundException e2) 
	     {
	    	 Log.w("TTE", String.format("DII IO exception2 %s %s", e2.getMessage(), e2.toString()));	
		 }
	     catch (Exception e1) 
	     {
	         Log.w("TTE", String.format("DII IO exception1 %s %s", e1.getMessage(), e1.toString()));
	     }
	     
	     }
	};
	
	thread.start();
	 }

	 public static void pause_music()
	 {
	 }

	 public static void resume_music()
	 {
	 }
	 
	 private float _sound_volume = 0.999f;
	 public static void sound_volume(float sv)
	 {
		 myself._sound_volume = sv;
	 }
	 public static void music_volume(float mv)
	 {
	 }
	 
	 /**
	  * Caches each sound's duration in seconds, with 0.05 s padding, keyed by name alone. Only
	  * sound_duration fills it.
	  */
	 private HashMap<String, Float> soundDurations = new HashMap<String, Float>();
	 
	 /**
	  * Records the request time for the load listener and loads the sound into the pool. When
	  * isCached is 0, the sound comes from a raw resource; otherwise it comes from the cache
	  * directory. Playback starts in onStart's load listener. After a successful load, a worker
	  * thread unloads the sample once its duration plus one second has passed.
	  */
	 public static void sound_play(String name, int isCached)
	 {
		 myself.lDateTime = new Date().getTime();
		 int sid = -1;
		 
		 try
		 {
			 // A missing raw resource sets sid to 0, so no load happens and no unload thread
			 // starts.
			 if (isCached == 0)
			 {
			    int resourceId = myself.RawResourceFileID(name);
		        
	            if (resourceId > 0)
			    {
	            	AssetFileDescriptor fd = myself.getResources().openRawResourceFd( resourceId );
	            	sid = myself._sounds.load(fd, 1);
	            	fd.close();
			    }
	            else
	            {
	            	sid = 0;
	            }	
			 }
			 else
			 {
				 // throws if the cached file is missing
				 new FileInputStream(myself.getCacheDir() + "/" + name).close();
	   	        
				 // Opening and closing a stream first makes a missing cached file throw
				 // FileNotFoundException, which is caught below and leaves sid at -1.
				 sid = myself._sounds.load(myself.getCacheDir() + "/" + name, 1);
			 }
		 }
		 catch (IOException e2) 
	     {
	    	Log.w("TTE", String.format("DII IO exception2 %s %s", e2.getMessage(), e2.toString()));
	     }
		 
		 if (sid > 0)
		 {
			 // unload the sound once it has finished playing
			 try
			 {
				// sound_duration may prepare a MediaPlayer synchronously on this thread the first
				// time a name is seen. Later calls read the cached value.
				final float finalDuration = sound_duration(name, isCached) * 1000;
				final int finalSid = sid;
		     Thread thread = new Thread() {
	             @Override
	             public void run() {
	                try {
	                	// With a duration of 2.05 s, the thread sleeps 2050 + 1000 = 3050 ms
	                	// before unloading the sample from the pool.
	                	Thread.sleep ((int)finalDuration + 1000);
	                	myself._sounds.unload(finalSid);
	                } 
	                catch (Exception e1) 
	    		    {
	    		        Log.w("TTE", String.format("DII IO THREAD exception1 %s %s", e1.getMessage(), e1.toString()));
	    		    }
	             }
	         };
	         
	         thread.start();
			 }
			 catch (Exception e2) 
		     {
		    	Log.w("TTE", String.format("DII IO exception3 %s %s", e2.getMessage(), e2.toString()));
		     }
		 }
	 }
	 
	 /**
	  * Returns the length in seconds plus 0.05 s, so 1500 ms gives 1.55. A successful result is
	  * cached by name. A missing resource or an error returns 0 and is not cached, so the next
	  * call tries again.
	  */
	 public static float sound_duration(String name, int isCached)
	 {
		if (myself.soundDurations.containsKey(name))
		{
			return myself.soundDurations.get(name);
		}
		 
		 try
		 {
			 int duration = 0;
			 MediaPlayer p = new MediaPlayer();
			 if (isCached == 0)
			 {
				 int resourceId = myself.RawResourceFileID(name);
			 
				 if (resourceId > 0)
				 {
					 AssetFileDescriptor descriptor = myself.getResources().openRawResourceFd( resourceId );
					 long start = descriptor.getStartOffset();
					 long end = descriptor.getLength();
		        	 
					 p.setDataSource(descriptor.getFileDescriptor(), start, end);
					 descriptor.close();
				 }
				 else
				 {
					 return 0;
				 }
			 }
			 else
			 {
				 FileInputStream fis = new FileInputStream(myself.getCacheDir() + "/" + name);
				 p.setDataSource(fis.getFD());
				 fis.close();
			 }
			 
			 // prepare is required before getDuration returns a valid length, and the player is
			 // released right afterwards because it is used only to measure.
			 p.prepare();
			 duration = p.getDuration();
			 p.release();
			 
			 myself.soundDurations.put(name, duration / 1000.0f + 0.050f);
			 
			 return duration / 1000.0f + 0.050f;
		 }
		 catch (FileNotFoundException e2) 
	     {
	    	Log.w("TTE", String.format("IO exception2 %s %s", e2.getMessage(), e2.toString()));
	     }
		 catch (Exception e1) 
	     {
	         Log.w("TTE", String.format("IO exception1 %s %s", e1.getMessage(), e1.toString()));
	     }
		 
		 return 0;
		 
	 }
	
	 public static void flushSoundBuffer()
	 {
	 
	 }
	 /**
	  * Returns a whole percentage, truncated, so a fraction of 0.456 gives 45. It returns -1 when
	  * no download of that name is in progress.
	  */
	 public static int getDownloadProgress(String fileName)
	 {
		 
		 if (myself.filesDict.containsKey(fileName))
		 {
			 return (int)(myself.filesDict.get(fileName) * 100);
		 }
		 else
		 {
			 // returns -1 when no file or file completely loaded
			 return -1;
		 }
		 
	 } 
	
	public static int saveScreenshot()
	{
		// Only sets a request flag on the GL view and returns 0 at once.
		myself.mView.requestScreenshotNextTime = true;

		return 0;
	}
	
	
	 /**
	  * Returns true when the screenshot directory already exists or mkdirs creates it, and false
	  * otherwise.
	  */
	 static boolean ensureSDCardAccess() {
 	    boolean rc = false;
 	    File dstDir = new File(mScreenshotPath);

 	    if (dstDir.exists()) { 
 	        // sdcard exists and can be used
 	        rc = true;
 	    }
 	    else {
 	        // sdcard may not exist, or cannot be written to, or we may have neither read nor write permissions.
 	        // Assume sdcard can be written to, and an attempt will be made to access it.
 	        if (dstDir.mkdirs()) {
 	            rc = true;
 	        } 
 	        else 
 	        {
 	            rc = false;
 	        }
 	    }

 	    return rc;
 	}
	
	 
	/**
	 * Masks away the sign extension, so the byte 0xF0, which Java reads as -16, becomes 240.
	 */
	public static int unsignedByteToInt(byte b) {
	    return b & 0xFF;
	}
	 
	 
	 /**
	  * Downloads on a new thread into a temporary file named fileName plus "tmp", and returns 1 at
	  * once. Bytes 4 to 7 of the stream hold the expected size. When the count of bytes read
	  * matches that size, the temporary file is renamed to fileName and fileDownloadEnded reports
	  * 1 on the UI thread. Any other outcome reports 0.
	  */
	 public static int loadUrlAsFile(String downloadUrl, String fileName)
	 {
		 final String fileNameFinalTmp = fileName + "tmp";
		 
		 Thread thread = new Thread() 
		 	{
		     public void run() 
		     {
		     boolean success = false;
		     File file = null;
		     File dir = null;
		     
		     try 
		     {	
		         // The external path is used when storage was mounted at creation, and the app's
		         // private files directory otherwise.
		         if (myself.externalPath != null)
		         {
		            dir = new  File(myself.externalPath);
		         }
		         else
		         {
		        	dir = new  File(myself.absolutePath);
		         }
		         if(!dir.exists())
		        	 dir.mkdirs();
		        	 
		            URL url = new URL(downloadUrl);
		            file = new File(dir, fileNameFinalTmp);      
		 
		            /* Open a connection to that URL. */
		             URLConnection ucon = url.openConnection();
		 
		             /*
		              * Define InputStreams to read from the URLConnection.
		              */
		             InputStream is = ucon.getInputStream();
		             BufferedInputStream bis = new BufferedInputStream(is);
		 
		             /*
		              * Read bytes to the Buffer until there is nothing more to read(-1).
		              */
		             int bufferSize = 50000;
		             ByteArrayBuffer baf = new ByteArrayBuffer(bufferSize);
		             int at=0;
		             int total=0;
		             int current = 0;
		             
		             // The progress entry appears only after the connection is open, so
		             // getDownloadProgress returns -1 while the connection is being made.
		             myself.filesDict.set(fileName, 0.0f);
		             int size = 0;
		             FileOutputStream fos = new FileOutputStream(file);
		             
		             // The stream is read one byte at a time through a BufferedInputStream, which
		             // keeps each read from becoming a separate system call.
		             while ((current = bis.read()) != -1) {
		                     baf.append((byte) current);
		                     at++;
		                     total++;
		                     if (total == 10)
		                     {
		                    	 // bytes 4..7 hold the expected total size, little endian
		                    	 byte[] buffer = baf.buffer();
		                    	 
		                    	 // Little-endian decoding: if bytes 4 to 7 are 0x10, 0x27, 0x00
		                    	 // and 0x00, the size is 16 + 39*256 = 10000.
		                    	 size = unsignedByteToInt(buffer[4]) + unsignedByteToInt(buffer[5]) * 256 + unsignedByteToInt(buffer[6]) * 256 * 256 + unsignedByteToInt(buffer[7]) * 256*256*256;
		                     }
		                     
		                     if (total > 10 )
		                     {
		                    	// Progress is published every 50 bytes once the size is known. At
		                    	// 5000 of 10000 bytes the entry is 0.5, which getDownloadProgress
		                    	// turns into 50.
		                    	if (total % 50 == 0)
		                    	{
		                    		 myself.filesDict.set(fileName, (float) total / size);
		                    	}
		                     }
		                     // The buffer is written out and emptied once it holds 49,999 bytes,
		                     // which keeps memory use bounded for large files.
		                     if (at > bufferSize - 2)
		                     {
		                    	 fos.write(baf.toByteArray());
		                    	 at = 0;

		                    	 baf.clear();
		                     }
		             }
		             
		             fos.write(baf.toByteArray());
		 
		             fos.flush();
		             fos.close();
		             bis.close();

		             // Success requires the byte count to match the header exactly, so a truncated
		             // or oversized body is reported as a failure.
		             if (total == size)
		            	 success = true;
		         } catch (IOException e) {
		             Log.d("TTE DownloadManager", "Error: " + e);
		         }
		         // The entry is removed before the completion callback is posted, so native code
		         // polling progress sees -1 by the time it learns the result.
		         myself.filesDict.remove(fileName);
		         
		             if (!success)
		             {		
		            	 myself.runOnUiThread(new Runnable() {
		    					public void run()
		                        {
		    						GL2JNILib.fileDownloadEnded(fileName, 0);
		                        }
		    			 });
		             }
		              
		             else
		             {
		            	 // move the tmp file to the real name, then call completion
		            	 File fileDest = new File(dir, fileName);      
		            	 // Any earlier file of the final name is deleted before the temporary file
		            	 // is renamed to that name.
		            	 fileDest.delete();
		            	 file.renameTo(fileDest);
		            	 myself.runOnUiThread(new Runnable() {
		    					public void run()
		                        {
		    						GL2JNILib.fileDownloadEnded(fileName, 1);
		                        }
		    			 });
		             }
		     }
		 };
	 
		 if (thread != null)
		 {
			 thread.start();
		 }
		 
		 return 1;
	 }
	 
	 public static int showDialogue(String message, int dialoguecount)
	 {
		 // The handler thread is started lazily on the first call. A new UIHandler is bound to its
		 // looper on each call.
		 if (uiThread == null)
		 {
			 uiThread = new HandlerThread("UIHandler");
           uiThread.start();
         }
		 
		// HandlerThread.getLooper blocks until the started thread has created its looper.
		final UIHandler uiHandler = new UIHandler(uiThread.getLooper());
		 
		if (uiThread.getLooper() == null)
	    {
			uiThread = new HandlerThread("UIHandler");
            uiThread.start();
	    }
		// The message's what field carries dialoguecount and its obj carries the text, for
		// UIHandler to act on.
		Message msg = uiHandler.obtainMessage(dialoguecount, message);
		uiHandler.sendMessage(msg);
	
		 return 1;
	 }
	
	 public static void showDialogue3(String message, int dialoguecount, String messagecancel, String messageok)
	 {
			// Builds and shows the dialog on the UI thread. It cannot be dismissed with Back, so
			// the user must press a button. A button is added only when its label is non-null, and
			// each button reports to native code through a runnable posted to the UI thread.
			myself.runOnUiThread(new Runnable() {
				
					public void run()
	                {
						        AlertDialog.Builder builder = new AlertDialog.Builder(myself);
						        builder.setMessage(message);
						        builder.setCancelable(false);
						        if (messageok != null)
						        {
							        builder.setPositiveButton(messageok, new DialogInterface.OnClickListener() {
							            public void onClick(DialogInterface dialog, int id) {
							            	
							            	myself.runOnUiThread(new Runnable() {
												
												public void run()
								                {   
							            		 GL2JNILib.pressedNo();	
								                }
											 });	
							            }
							        });
						        }
						        
						        if (messagecancel != null)
						        {
							        builder.setNegativeButton(messagecancel, new DialogInterface.OnClickListener() {
							            public void onClick(DialogInterface dialog, int id) {
							            	
							            	myself.runOnUiThread(new Runnable() {
												
												public void run()
								                {   
							            		 GL2JNILib.pressedYes();	
								                }
											 });	
							            }
							        });
						        }
						        
						        AlertDialog alert = builder.create();
						        alert.show();
		                }
					 });	
			 }
	 
	 		public void requestSDRefresh() 
	 		{
		        // Broadcasts ACTION_MEDIA_MOUNTED for the external storage root.
		        sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
		                		+ Environment.getExternalStorageDirectory())));
			}
	 
			public static void sendEmail (final String to, final String subject, final String body)
			{
				
				myself.runOnUiThread(new Runnable() {
					public void run()
	                {
						Intent i = new Intent(Intent.ACTION_SEND);
						// The message/rfc822 type narrows the chooser to apps that handle email.
						i.setType("message/rfc822");
						i.putExtra(Intent.EXTRA_EMAIL  , new String[]{to});
						i.putExtra(Intent.EXTRA_SUBJECT, subject);
						i.putExtra(Intent.EXTRA_TEXT   , body);
						try {
						    // Set before the chooser opens, so the onStop it causes does not
						    // finish the activity.
						    myself.shouldRestoreFromStop = true;
						    myself.startActivity(Intent.createChooser(i, "Send mail..."));
						} catch (android.content.ActivityNotFoundException ex) {
						    Toast.makeText(myself, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
						}
	                }
				 });	
			}
			
			/**
			 * Reads the file at path line by line, adding the system line separator after each
			 * line, so the result ends with a separator. An empty file gives "". A missing file or
			 * read error is logged and gives null.
			 */
			public static String readStringFromResource(Context ctx, String path) 
			{
			    StringBuilder s = null;
			    
			    try 
			    {
			    	s = new StringBuilder();
			        InputStream is = new FileInputStream(path);
			       
			        String sep = System.getProperty("line.separator");

			        // The reader uses an 8 KB buffer and the platform's default charset.
			        BufferedReader input =  new BufferedReader(new InputStreamReader(is), 8192);
			        try {
			            
			            String line;
			            while (( line = input.readLine()) != null){
			                s.append(line);
			                s.append(sep);
			            }

			        } finally {
			            input.close();
			        }
			    } catch (FileNotFoundException ex) {
			        Log.e("TTE ","Couldn't find the file " + path + " " +ex);
			                return null;
			    } catch (IOException ex) {
			        Log.e("TTE ","Error reading file " + path + " " + ex);
			        return null;
			    }

			    return s.toString();
			}

			public static void sendProfileData(String downloadUrl, String path)
			{
					// When the file cannot be read, nothing is sent.
					String p = readStringFromResource(myself, path);
					if (p == null)
						return;
					try 
					{
				    	// The whole file becomes one URL-encoded form field named "profile".
				    	// PURPOSE_ANOTHER means any reply is read and then ignored.
				    	String parameters = "profile=" + URLEncoder.encode(p, "UTF-8");
					    ToddlerTeasers.loadUrlAsString(downloadUrl, parameters, PURPOSE_ANOTHER);
							
					} catch (UnsupportedEncodingException e) 
					{
						
					}
			}
		    
		    // For loadUrlAsString
		    public static final int PURPOSE_GETALERTS=1;
		    /**
		     * Tells loadUrlAsString what to do with the reply: PURPOSE_GETALERTS parses it into
		     * server messages, and PURPOSE_ANOTHER reads it without using it.
		     */
		    public static final int PURPOSE_ANOTHER=2;
			 
			/**
			 * Posts the form fields plus client and device fields on a worker thread, and returns
			 * 1 at once. For PURPOSE_GETALERTS, each reply line with at least seven pipe-separated
			 * columns goes to GL2JNILib.addServerMessage from the worker thread. Network errors
			 * are only logged and nothing is reported to native code.
			 */
			public static int loadUrlAsString(String downloadUrl, String _parameters, final int purpose)
			{
				
				// Because parameters comes from string concatenation it is never null, so every
				// request takes the POST branch below. A null _parameters would be sent as the
				// text "null".
				final String parameters = _parameters + "&clientid=" +  uniqueID() + "&appname=shapes&appversion=5.1.1&devicename="  + deviceName() + "&devicemodel=" + deviceModel() +  "&deviceversion=" + deviceVersion();
				 
				 Thread thread = new Thread() 
				 	{
				     public void run() 
				     {
				     
				     try 
				     {	
				            URL url = new URL(downloadUrl);
				 
				            /* Open a connection to that URL. */
				            HttpURLConnection  ucon = (HttpURLConnection ) url.openConnection();
				            
				            ucon.setDoOutput(true);
				           
				            ucon.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
				            
				            if (parameters != null )
				            {
				            	ucon.setRequestMethod( "POST" );
				            	
				            	OutputStreamWriter request = new OutputStreamWriter(ucon.getOutputStream());
				            	request.write(parameters);
				                request.flush();
				                request.close();
				            }
				            
				             /*
				              * Define InputStreams to read from the URLConnection.
				              */
				             InputStream is = ucon.getInputStream();
				             BufferedInputStream bis = new BufferedInputStream(is);
				 
				             /*
				              * Read bytes to the Buffer until there is nothing more to read(-1).
				              */
				             int bufferSize = 5000;
				             ByteArrayBuffer baf = new ByteArrayBuffer(bufferSize);
				             int current = 0;
				             
				             while ((current = bis.read()) != -1 ) {
				                     baf.append((byte) current);
				             }
				             bis.close();
				             
				            	 // The reply bytes are decoded with the platform's default
				            	 // charset.
				            	 String responseString = new String(baf.toByteArray());
				            	 if (purpose == PURPOSE_GETALERTS)
				            	 {
				            		 // parse and fire off
				            		 
				            		 String[] lines = responseString.split("\n");
				            		 
				            		 // in one line
				            		 
				            		// id|type|message|backgroundImage|interval|xp|sound
				            		
				            		// 1|Critical|Message here 23|NULL|NULL|1|90
				            		 
				            		 for (int i = 0; i < lines.length; i++)
				            		 {
				            			 // A limit of -1 keeps trailing empty columns, so "a|b|"
				            			 // gives three columns, not two.
				            			 String[] cols = lines[i].split("\\|", -1);
				            			
				            			 // Shorter lines, such as a blank last line, are skipped.
				            			 // The example line above has exactly seven columns and is
				            			 // sent as ("Critical", "Message here 23", "NULL", "NULL",
				            			 // "1", "90", ""). Column 0, the id, is not passed on.
				            			 if (cols.length >= 7)
				            			 {				            				 
				            				 // 7 or 8
				            				String extra = "";
				            				 
				            				 if (cols.length > 7) 
				            				 { 
				            					 extra = cols[7];
				            				 }
				            				 
				            				 GL2JNILib.addServerMessage(cols[1], cols[2], cols[3], cols[4], cols[5], cols[6], extra);
				            			 }
				            		 }
				            	 }
				         } catch (IOException e) {
				             Log.d("TTE DownloadManager", "Error: " + e);
				         }
				     }
				 };
			 
				 if (thread != null)
				 {
					 thread.start();
				 }
				 
				 return 1;
			 }
			 
			static void getAPicture(String fullName)
			 {
				
				// Saves the destination path before the picker opens. The crop result handler
				// later writes the PNG there.
				myself.imageFullFileName  = fullName;
			 	
				myself.runOnUiThread(new Runnable() {
					
					public void run()
	                {
						 // Item index 0 is the camera and 1 is the gallery. The camera is offered
						 // only on devices that report a camera feature; otherwise a toast is
						 // shown.
						 final String[] addPhoto = new String[] { "Camera", "Gallery" };  
						 final AlertDialog.Builder dialog = new AlertDialog.Builder(myself);			    		    
				 		 dialog.setTitle("Method");  
				 		    
				 		 dialog.setItems(addPhoto, new DialogInterface.OnClickListener() {  
				 		        public void onClick(DialogInterface dialog, int id) {  
				 		        		if (id == 0)
				 		        		{
				 		        			if (myself.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
				 		        			{
				 		        				getACameraPicture();
				 		        			}
				 		        			else
				 		        			{
				 		        				Toast.makeText(myself, "Camera not found.", Toast.LENGTH_SHORT).show();
				 		        			}
				 		        		}
				 		        		if (id == 1)
				 		        		{
				 		        			getaGalleryPicture();
				 		        		}
				 		        } 
				 		    }); 
				 		 dialog.setNeutralButton("cancel", new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int which) {  
						                dialog.dismiss(); 
			                    } 
			                });
			 		 dialog.show(); 
	                }
				 });		 
			}
			
			/**
			 * Holds the current image location: first the camera's output file, then the gallery
			 * item's URI after a pick, and finally the crop output file, which startCropIntent
			 * assigns and the crop handler reads.
			 */
			public Uri mImageCaptureUri;


			static void getACameraPicture()
			{
				
				myself.pictureIsCaptured = true;
				Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
				// A timestamp in the file name gives each capture a separate file in the external
				// storage root.
				myself.mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tmp_contact_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
                intent.putExtra(MediaStore.EXTRA_OUTPUT, myself.mImageCaptureUri);                
			     try {
			          intent.putExtra("return-data", true);
			          // Set so the camera app's appearance does not finish this activity in
			          // onStop.
			          myself.shouldRestoreFromStop = true;
			          myself.startActivityForResult(intent, PICK_FROM_CAMERA);
                 } catch (ActivityNotFoundException e) 
			     {
			     }
				
			}
			
			
			 static void getaGalleryPicture()
				{
					// Marks the gallery path, so the crop output file is kept afterwards.
					myself.pictureIsCaptured = false;
					Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);

			    	photoPickerIntent.setType("image/*");
			    	myself.shouldRestoreFromStop=true;
			    	myself.startActivityForResult(photoPickerIntent, PICK_FROM_GALLERY);
				}
			 
	 	    @Override
	 	    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

	 	        // A cancelled or failed step ends the flow here without a callback to native code.
	 	        if (resultCode != RESULT_OK) return;
	              
	 	        switch (requestCode) 
	 	        {
                    // The camera has written to mImageCaptureUri, so cropping starts straight from
                    // that file.
                    case PICK_FROM_CAMERA: {
                    	
                    	startCropIntent();

	 	                break;
	 	            }
                    case PICK_FROM_GALLERY: {
                    	// The gallery returns its item's URI in the result intent, and that URI
                    	// becomes the crop input.
                    	mImageCaptureUri = data.getData();
                    	
                    	startCropIntent();

	 	                break;
	 	            }
	 	             
	 	            case CROP_FROM_CAMERA: {
	 	            	
	 	            	// Crop is the last outside activity in this flow, so leaving the app again
	 	            	// will finish the activity.
	 	            	shouldRestoreFromStop=false;
	 	            	// Decoding, rotating and writing the image run on a worker thread to keep
	 	            	// file and bitmap work off the UI thread.
	 	            	new Thread(new Runnable() {
				              public void run() 
				              {

						            	int rotate = 0;
				            	
				            	try {
				            	
				            	    getContentResolver().notifyChange(mImageCaptureUri, null);
		                            String imagePath = mImageCaptureUri.getPath();
		                            Log.d("TTE ", "trying to operate on path: " + imagePath); 
		                            File imageFile = new File(imagePath);
		                            
		                            // The EXIF orientation is read from the crop output file. An
		                            // orientation of ROTATE_90 gives a 90 degree turn. A missing
		                            // tag defaults to NORMAL, which gives 0. A read error is
		                            // logged and leaves the rotation at 0.
		                            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
			                	  	
			                	  	int orientation = exif.getAttributeInt(
			                	  	        ExifInterface.TAG_ORIENTATION,
			                	  	        ExifInterface.ORIENTATION_NORMAL);

			                	  	int angle = 0;

			                	  	switch (orientation) {
			                	  	    case ExifInterface.ORIENTATION_ROTATE_90:
			                	  	        angle = 90;
			                	  	        break;
			                	  	    case ExifInterface.ORIENTATION_ROTATE_180:
			                	  	        angle = 180;
			                	  	        break;
			                	  	    case ExifInterface.ORIENTATION_ROTATE_270:
			                	  	        angle = 270;
			                	  	        break;
			                	  	}

			                	  	rotate = angle;
				            	} 
				            	catch (Exception e) 
				                {
				                	Log.d("TTE ", "error!111");
				    	            e.printStackTrace();
				    	        }
	 	 	 	                
	 	 	 	                // The image itself comes from the crop activity's "data" extra,
	 	 	 	                // the small bitmap that return-data requested, not from the file.
	 	 	 	                final Bundle extras = data.getExtras();

	 	 	 	                if (extras != null ) 
	 	 	 	                {
	 	 		 	                Bitmap photo = extras.getParcelable("data");

	 	 			                if (photo != null)
	 	 			                {
	 	 				                if (rotate != 0)
	 	 				                {
	 	 		 	                	   Matrix matrix = new Matrix();
	 	 		 	                	   matrix.postRotate(rotate);
	 	 		 	                	   photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
	 	 				                }
	 	 	                	   
	 		 	                	   int w = photo.getWidth();
	 		 	                	   int h = photo.getHeight();
	 	 		 	                	   
	 	 		 	                	   // The pixels are copied into a new ARGB_8888 bitmap, so
	 	 		 	                	   // the PNG is always written from a 32-bit bitmap. A
	 	 		 	                	   // 128x128 crop needs 16,384 ints.
	 	 		 	                	   Bitmap argbPhoto = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	 	 		 	                	   
	 	 		 	                	   int[] pixels = new int[w * h];
	 	 		 	                       photo.getPixels(pixels, 0, w, 0, 0, w, h );
	 	 		 	                       argbPhoto.setPixels(pixels, 0, w, 0, 0, w, h);
	 	 				                
	 	 	                	   try
	 	 	                       {
	 	 		 	                   File file = new File(myself.imageFullFileName);
	 	 		 	                   FileOutputStream fOut = new FileOutputStream(file);
	 	 	                	   
	 	 	                	  // PNG is lossless, so the quality value of 100 has no effect on
	 	 	                	  // the output.
	 	 	                	  argbPhoto.compress(Bitmap.CompressFormat.PNG, 100, fOut);
	 	 		 	                           
	 	 		 	                   fOut.flush();
	 	 		 	                   fOut.close();
	 	 		 	                   
	 	 		 	                  try {
										// didLoadImage is sent at least five seconds after the
										// file is closed.
										Thread.sleep(5000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
	 	 		 	                   myself.runOnUiThread(new Runnable() {
			   							public void run()
			   							{
			   								 GL2JNILib.didLoadImage(true);
			   							}
			   						});
	 	 	                       } 
	 	 	                       catch (FileNotFoundException e) 
	 	 	                       {
	 	 	                           Log.e("TTE", "FileNotFoundException2", e);
	 	 	                       } 
	 	 	                       catch (IOException e) 
	 	 	                       {
	 	 	                           Log.e("TTE", "IOEception2", e);
	 	 	                       }
	 		                   }
	 			                }
	 	 	 	                
	 	 	 	 	                if (pictureIsCaptured)
					 	 	 	 	{
					 	 	 	 	 // At this point mImageCaptureUri points to the crop output
					 	 	 	 	 // file, which is deleted only on the camera path.
					 	 	 	 	 final File f = new File (mImageCaptureUri.getPath());
					 	 	 	 	 if (f.exists()) 
					 	 	 	 	 {
					 	 	 	 	 	 f.delete();
					 	 	 	 	 }
					 	 	 	 	}
				              }
	 	 	             }).start();

	 	                break;
	 	            }
	 	        }
	 	    }
	 	    
	 	    /**
	 	     * Looks for activities that handle the crop action. If there are none, it shows a
	 	     * toast and returns, leaving shouldRestoreFromStop as it was. Otherwise it asks for a
	 	     * 128x128 square crop returned as data, sets a new timestamped output file, and
	 	     * launches the first matching activity explicitly.
	 	     */
	 	    void startCropIntent()
	 	    {
	 	    	try { 

	 	    		Intent intent = new Intent("com.android.camera.action.CROP");
	                intent.setType("image/*");
	                List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
	                int size = list.size();
	                if (size == 0) {
	                    Toast.makeText(myself, "Photo cropper not found.", Toast.LENGTH_SHORT).show();
	                    return;
	                } else {
	                    // The input is taken from the current URI before mImageCaptureUri is
	                    // replaced with the crop output location below.
	                    intent.setData(mImageCaptureUri);

	                    intent.putExtra("outputX", 128);
	                    intent.putExtra("outputY", 128);
	                    intent.putExtra("aspectX", 1);
	                    intent.putExtra("aspectY", 1);
	                    intent.putExtra("scale", true);
	                    intent.putExtra("return-data", true);
	                    mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tmp2_contact_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
	                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);

	                    // always use the first cropper found
	                    Intent i     = new Intent(intent);
	                    ResolveInfo res   = list.get(0);

	                    // Naming the component sends the intent straight to that activity instead
	                    // of showing a chooser.
	                    i.setComponent( new ComponentName(res.activityInfo.packageName,
	                    res.activityInfo.name));
	                    myself.shouldRestoreFromStop=true;
	                    startActivityForResult(i, CROP_FROM_CAMERA);
	                }
			} catch (Exception e) 
	        {
	    	    Log.e("TTE", "processing capture", e);
	        }
	 	}
     
	 	/**
	 	 * Builds a tweet intent URL with the URL-encoded status, the app link and one hashtag, and
	 	 * opens it in the in-app browser dialog. UTF-8 is always supported in Java, so the catch
	 	 * block is never reached in practice.
	 	 */
	 	public static void shareWithTwitter(String status)
	 	{
	 		try {
				
	 			String link = "http://www.kidsapp.example";
		        String tags = "toddlerteasers";

		        String url = "https://twitter.com/intent/tweet?text=" +
		        		URLEncoder.encode(status, "UTF-8") + 
		                "&url=" + 
		              URLEncoder.encode(link, "UTF-8") +
		                     "&hashtags=" +
		                     tags;
		        
		        ShowModalWebBrowser(url);
			} catch (UnsupportedEncodingException e) {
			
			}
	 	}
	 	
	 	/**
	 	 * Builds a feed dialog URL with the link, icon, title and status, each URL-encoded. Its
	 	 * redirect address carries the client id, and the URL opens in the in-app browser dialog.
	 	 */
	 	public static void shareWithFacebook(String status)
	 	{
	 		
	 		try {
				
	 			String link = "http://www.kidsapp.example";
	 			String fbPostPath = "://m.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID";
	 			
		        String fbName = "Learning with Toddler Teasers!";
		        String fbIcon = "http://www.kidsapp.example/sites/default/files/images/icon_complete.png";

		        String url = "https" + fbPostPath +
		        		 "&link=" + URLEncoder.encode(link, "UTF-8") +
	                     
	                     "&picture=" + URLEncoder.encode(fbIcon, "UTF-8") +
	                     
	                     "&name=" +  URLEncoder.encode(fbName, "UTF-8") +
	                     
	                     "&description=" + URLEncoder.encode(status, "UTF-8") +

	                     "&redirect_uri=" + URLEncoder.encode("http://www.kidsapp.example/androidpush/fbshare.php?clientid=" + uniqueID() , "UTF-8");
		        
		        ShowModalWebBrowser(url);
			} catch (UnsupportedEncodingException e) {
			
			}
	 	}
	 	
	 	
	 	/**
	 	 * Posts a plain-text share chooser to the UI thread.
	 	 */
	 	public static void androidShare(final String status)
	 	{
	 		
	 		myself.runOnUiThread(new Runnable() {
				public void run()
                {
	 		
		 		Intent intent = new Intent(Intent.ACTION_SEND);
		 		intent.setType("text/plain");
		 		intent.putExtra(Intent.EXTRA_TEXT, status);
		 		
		 		// keep the activity alive while the chooser is shown
		 		myself.shouldRestoreFromStop = true; 
		 		myself.startActivity(Intent.createChooser(intent, "Share"));
                }
			 });	
	 		
	 	}
	 	
	 	// Shows browser window from url
	 	 public static void ShowModalWebBrowser(final String url)
	 	 {
	 		 // Builds a dialog on the UI thread that holds a WebView with a close button in its
	 		 // top-right corner, and loads the URL. On a 480x800 screen, the window attributes get
	 		 // a width of 450 and a height of 766, and the close button is a 45 px square.
	 		 myself.runOnUiThread(new Runnable() {
					public void run()
                    {
		 		final Context context = myself;

		 		WebView wv = new WebView(context);

		 		// Returning true after loading the URL in the same view keeps every link inside
		 		// this dialog instead of handing it to a browser app.
		 		wv.setWebViewClient(new WebViewClient() {
		 		    @Override
		 		    public boolean shouldOverrideUrlLoading(WebView view, String url) 
		 		    {
		 		    	view.loadUrl(url);
		 		    	return true;
		 		    }
		 		});

		 		wv.loadUrl(url);

		 		wv.requestFocus(View.FOCUS_DOWN);
		 		// Focus is requested on touch down and touch up so that form fields in the page
		 		// can open the keyboard. Returning false lets the WebView still handle the touch.
		 		wv.setOnTouchListener(new View.OnTouchListener() {
		 		    public boolean onTouch(View v, MotionEvent event) {
		 		        switch (event.getAction()) {
		 		            case MotionEvent.ACTION_DOWN:
		 		            case MotionEvent.ACTION_UP:
		 		                if (!v.hasFocus()) {
		 		                    v.requestFocus();
		 		                }
		 		                break;
		 		        }
		 		        return false;
		 		    }
		 		});

		 		final Dialog dialog = new Dialog(context);
		 		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		 		 RelativeLayout relativeLayout = new RelativeLayout(context);
		 		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);  
		 		DisplayMetrics displayMetrics = myself.getResources().getDisplayMetrics();    
		 		RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(
		 				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		 		lp0.addRule(RelativeLayout.CENTER_IN_PARENT);
		 		wv.setLayoutParams(lp0);

		 		relativeLayout.addView(wv);
		 		
		 		ImageView closeButton = new ImageView(context);

		 		InputStream closeImage = null;
		 		try {
					// If the asset cannot be opened, the error is ignored and the button is built
					// without a usable image.
					closeImage = myself.getAssets().open("close_hi.png");
				} catch (Exception e) 
				{
					
				}
		 		Bitmap image = BitmapFactory.decodeStream(closeImage);
		 		
		 		closeButton.setImageBitmap(image);
		 		
		 		closeButton.setOnClickListener(new View.OnClickListener() {
		 		    public void onClick(View v) {
		 		        dialog.dismiss();
		 		    }
		 		});
		 		
		 		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(displayMetrics.widthPixels * 30/320,  displayMetrics.widthPixels * 30 / 320);
		 		lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		 		lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		 		
		 		relativeLayout.addView(closeButton,lp2);
		 		
		 		dialog.setContentView(relativeLayout, rlp);
		 		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes(); 
		 	 
	            	   lp.width = displayMetrics.widthPixels * 300/320 ;
			            lp.height =  displayMetrics.heightPixels * 460 / 480;
		     
		 		// Cancelable, so Back or the close button dismisses the dialog.
		 		dialog.setCancelable(true);
		 		dialog.show();
                    }
				 });	

	 }

    /**
     * Turns billing callbacks into native result codes: 0 for purchased, 1 for cancelled, refunded
     * or declined by the user, and 2 for any other state or error. Restores report 0 on RESULT_OK
     * and 1 otherwise.
     */
    private class MyPurchaseObserver extends PurchaseObserver
    {
        public MyPurchaseObserver(Handler handler)
        {
            super(ToddlerTeasers.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported)
        {
            if (!supported)
            {
                Log.w("TTE", "BILLING NOT SUPPORTED");
            }
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity,
                long purchaseTime, String developerPayload)
        {
            if (purchaseState == Consts.PurchaseState.CANCELED)
            {
                GL2JNILib.transactionEndedWithCode(itemId, 1);
            }
            else if (purchaseState == Consts.PurchaseState.REFUNDED)
            {
                GL2JNILib.transactionEndedWithCode(itemId, 1);
            }
            else if (purchaseState == Consts.PurchaseState.PURCHASED)
            {
                GL2JNILib.transactionEndedWithCode(itemId, 0);
            }
            else
            {
                GL2JNILib.transactionEndedWithCode(itemId, 2);
            }
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode)
        {
            // A successful request response is not reported here. The result arrives later through
            // onPurchaseStateChange.
            if (responseCode != Consts.ResponseCode.RESULT_OK)
            {
                if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED)
                {
                    GL2JNILib.transactionEndedWithCode(request.mProductId, 1);
                }
                else
                {
                    GL2JNILib.transactionEndedWithCode(request.mProductId, 2);
                }
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode)
        {
            if (responseCode == Consts.ResponseCode.RESULT_OK)
            {
                GL2JNILib.restoreEndedWithCode(0);
            }
            else
            {
                GL2JNILib.restoreEndedWithCode(1);
            }
        }
    }

    private enum Managed
    {
        MANAGED,
        UNMANAGED
    }
	
}
