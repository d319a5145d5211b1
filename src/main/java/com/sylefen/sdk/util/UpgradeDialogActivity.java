package com.sylefen.sdk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

/**
 * Takes a download URL, a flag and a message as extras, downloads through DownloadManager, waits
 * for completion, then opens the package installer.
 */
public class UpgradeDialogActivity extends Activity {

	public static final String DOWNLOAD_URL = "DOWNLOAD_URL";
	public static final String NO_BUTTON_OPTION = "NO_BUTTON_OPTION";
	public static final String CUSTOM_MESSAGE = "CUSTOM_MESSAGE";
	private static final String APP_ID = "APP_ID";
	private static final String DOWNLOAD_ID = "DOWNLOAD_ID";
	private static final String DEFAULT_UPGRADE_MESSAGE = "Would you like to download the newest version of this app?";

	// Secondary activity that shows a dialog to download and install the app

	private String downloadURL;
	private boolean noButtonOption;
	private String customMessage;
	private String appId;
	private long enqueuedDownloadId = -1L;
	
	// Monitor when download is done and deal with the rest in the download receiver
	private final BroadcastReceiver onAppDownloadComplete = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {				
			// Get the download id
			final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			
			// Only handle the download this activity started
			if (downloadId != enqueuedDownloadId) {
				return;
			}
			
			// No longer need broadcast receiver get rid of it; no download is pending now
			unregisterReceiver(this);
			// Resetting to -1 marks the receiver as unregistered, so onDestroy does not unregister
			// it a second time, which would throw.
			enqueuedDownloadId = -1L;
			
			// Install the app now that the download has completed
		    installApp(downloadId);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initializeVariables();
		
		Log.d("EA", "downloadURL in UpgradeDialogActivity is " + downloadURL);
		Log.d("EA", "noButtonOption in UpgradeDialogActivity is " + noButtonOption);
		Log.d("EA", "customMessage in UpgradeDialogActivity is " + customMessage);
		Log.d("EA", "appId in UpgradeDialogActivity is " + appId);
		
		// Set up alert dialog and listeners for the two buttons
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the dialog closes only through its buttons; without Ignore, Install
		// is the only way out.
		builder.setMessage(customMessage)
		       .setCancelable(false)
		       .setPositiveButton("Install", new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {	        	   
		        	   try {
		        			// Download the app
		        		   	downloadApp();
		        	   }
		        	   catch (Exception e) {
		        		   Log.e("EA", "Unable to start download of app");
		        		   e.printStackTrace();
		        		   finish();
		        	   }
		           }
		       });
		
		// When the flag is true, an Ignore button is added that just closes the activity.
		if (noButtonOption) {
			// TODO: Add support to change button text from Ignore
			builder.setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {
		                // Don't want to do anything except to get rid of it
		        	   finish();
		           }
			});
		}
		final AlertDialog alert = builder.create();
		
		alert.show();  
	}
	
	private void initializeVariables() {
		
		final Bundle bundle = getIntent().getExtras();

		// Set up normal variables from intent
		if (bundle == null) {
			downloadURL = null;
			noButtonOption = false;
			customMessage = DEFAULT_UPGRADE_MESSAGE;	
		} else {	    
			downloadURL = bundle.getString(DOWNLOAD_URL);
			noButtonOption = bundle.getBoolean(NO_BUTTON_OPTION);
			customMessage = bundle.getString(CUSTOM_MESSAGE);
			if (customMessage == null) {
				customMessage = DEFAULT_UPGRADE_MESSAGE;
			}
		}

		// Unique identifier used to name the downloaded file
		appId = UUID.randomUUID().toString();
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		
		outState.putString(DOWNLOAD_URL, downloadURL);
		outState.putBoolean(NO_BUTTON_OPTION, noButtonOption);
		outState.putString(CUSTOM_MESSAGE, customMessage);      
		outState.putString(APP_ID, appId);
		outState.putLong(DOWNLOAD_ID, enqueuedDownloadId);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        downloadURL = savedInstanceState.getString(DOWNLOAD_URL);
		noButtonOption = savedInstanceState.getBoolean(NO_BUTTON_OPTION);
		customMessage = savedInstanceState.getString(CUSTOM_MESSAGE);      
		appId = savedInstanceState.getString(APP_ID);
		enqueuedDownloadId = savedInstanceState.getLong(DOWNLOAD_ID, -1L);
		// A download started before the activity was recreated still gets installed
		if (enqueuedDownloadId != -1L) {
			// The receiver was unregistered in onDestroy of the previous instance, so it is
			// registered again while a download is still pending.
			registerReceiver(onAppDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stop listening for a download that is still running
        if (enqueuedDownloadId != -1L) {
            unregisterReceiver(onAppDownloadComplete);
        }
    }
	
	// Download file from url
	private long downloadApp() {
				
    	final DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE); 	
    	final Uri downloadUri = Uri.parse(downloadURL);
    	final DownloadManager.Request request = new DownloadManager.Request(downloadUri);
    	request.setTitle(appId + ".apk");
     
		// The receiver is registered before enqueueing so a download that finishes quickly still
		// has its broadcast caught.
		registerReceiver(onAppDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		
		enqueuedDownloadId = dm.enqueue(request);
		return enqueuedDownloadId;		
	}

	/**
	 * Returns true once an install screen was started and false when there is no file or starting
	 * it failed.
	 */
	private boolean installApp(final long downloadId) {
		Log.d("EA", "Installing appId: " + appId + " downloadId " + downloadId);

		boolean success;

		try {
	       final DownloadManager myDownloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
	       final Uri downloadedPackageUri = myDownloadManager.getUriForDownloadedFile(downloadId);
	       Log.d("EA", "URI for app that was downloaded: " + downloadedPackageUri);

	       // There is no URI when the download did not succeed
	       if (downloadedPackageUri == null) {
	    	   finish();
	    	   return false;
	       }
	       
		   success = true;

	       try {
	    	   // Install apk via a view
			   final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
			   viewIntent.setDataAndType(downloadedPackageUri, "application/vnd.android.package-archive");
			   // Lets the installer read the content URI that DownloadManager owns.
			   viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			   startActivity(viewIntent);	    	   
		
			   // Finished
			   finish();
			   
		   } catch (ActivityNotFoundException e) {
			   Log.d("EA", "getUriForDownloadedFile did not work, restoring to backup url", e);
			   
			   // Fall back to a String based path
		       final String myDownloadsPath = getDownloadPath(myDownloadManager, downloadId);
		       Log.d("EA", "BackupPath for app that was downloaded: " + myDownloadsPath);
			   
				// Install apk via a view
				final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				viewIntent.setDataAndType(Uri.parse(myDownloadsPath), "application/vnd.android.package-archive");
				startActivity(viewIntent);
					
				// Finished
				finish();
		   }
		} catch (Exception e) {
			Log.d("EA", "Unable to start install of application", e);
		   success = false;
		   finish();
		}
			
		return success;
	}

	private String getDownloadPath(final DownloadManager downloadManager, final long downloadId) {
		String downloadPath = "";

		final DownloadManager.Query query = new DownloadManager.Query();
	    query.setFilterById(downloadId);
	    final Cursor cursor = downloadManager.query(query);

	    // When no row matches the id, the path stays empty.
	    if (cursor.moveToFirst()) {
	    	final int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
	    	downloadPath = cursor.getString(columnIndex);
	    }

	    cursor.close();
	    
	    return downloadPath;
	}
}
