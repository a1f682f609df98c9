/*
 * Connects Unity scripts to RecordService from inside the Unity player activity. On creation it
 * binds the service, whose connection callback passes the display size and density, and asks for
 * storage and then audio permission; refusing either closes the activity. BeginRecord asks the
 * user for screen-capture consent, and onActivityResult turns that consent into a MediaProjection,
 * starts recording and reports the outcome to the Unity object AndroidMsgHandler. The other public
 * methods are called from Unity to stop, pause and resume, to build and scan paths, and to share
 * text.
 */
package com.alterex.mc;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.DisplayMetrics;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

public class Recorder extends UnityPlayerActivity {
    private static final int RECORD_REQUEST_CODE  = 101;
    private static final int STORAGE_REQUEST_CODE = 102;
    private static final int AUDIO_REQUEST_CODE   = 103;
    private static final int HANDLER_COMPRESS = 500;
    /**
     * RecordService reads this as its output folder name, so SetAppName must run before recording
     * starts.
     */
    public static String stAppName;

    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;

    /**
     * Null until onServiceConnected, so StopRecord, PauseRecord and ResumeRecord need the
     * connection to be complete.
     */
    private RecordService recordService;
    private String videoCRF = "25";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An instance only brought back to the front closes itself
        if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0){
            finish();
        }else{

            projectionManager=(MediaProjectionManager)getSystemService(MEDIA_PROJECTION_SERVICE);
            bindService(new Intent(this,RecordService.class), connection, BIND_AUTO_CREATE);
            // Storage is asked for first; onRequestPermissionsResult asks for audio once it is
            // granted.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST_CODE);
        }

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only the instance that bound in onCreate, and so got projectionManager, unbinds.
        if(projectionManager != null){
            unbindService(connection);
        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RECORD_REQUEST_CODE) {
            if(resultCode  == RESULT_OK){
                // The service stops this projection when each recording ends, so every BeginRecord
                // needs fresh consent.
                mediaProjection=projectionManager.getMediaProjection(resultCode, data);
                recordService.setMediaProject(mediaProjection);

				// On success Unity's startRecord receives the file path; otherwise RecordFaild is
				// sent.
				if(recordService.startRecord()&&recordService.FileName()!=""){
					UnityPlayer.UnitySendMessage( "AndroidMsgHandler", "startRecord", recordService.FileName());
				}else{
					UnityPlayer.UnitySendMessage( "AndroidMsgHandler", "RecordFaild", "startRecord Failed");
				}
                
            }else {
				// The user refused the capture prompt.
				UnityPlayer.UnitySendMessage( "AndroidMsgHandler", "RecordFaild", "startRecord Failed");
			}
        }
    }
	
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Size and density are read once per connection, so each recording uses the screen
            // size from that moment.
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            RecordService.RecordBinder binder = (RecordService.RecordBinder) service;
            recordService = binder.getRecordService();
            recordService.setConfig(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == STORAGE_REQUEST_CODE || requestCode == AUDIO_REQUEST_CODE) {
            // A storage grant sets off the audio request, and an audio grant ends the chain.
            if(grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                this.finish();
            }else if(requestCode == STORAGE_REQUEST_CODE) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_REQUEST_CODE);
            }
        }
    }

    public void BeginRecord() {
		// Only shows the system consent prompt; recording starts in onActivityResult once the
		// result comes back with RECORD_REQUEST_CODE.
		Intent captureIntent=projectionManager.createScreenCaptureIntent();
		startActivityForResult(captureIntent, RECORD_REQUEST_CODE);
    }
	
	/**
	 * Returns the finished file's path, or "" when nothing was recording or the file could not be
	 * finished.
	 */
	public String StopRecord() {
		String path = "";
		// A paused recording still counts as running, so it can be stopped directly.
		if(recordService.isRunning()){
            if(recordService.stopRecord()){
                path = recordService.FileName();
            }
        }
        return path;
    }
      public void PauseRecord() {
		// The second message is sent only when a recording is running, so Unity can tell whether a
		// pause happened.
		UnityPlayer.UnitySendMessage("AndroidMsgHandler", "pauseRecord", "pauseRecord 111");
		if(recordService.isRunning()){
             recordService.pauseRecord();
			 UnityPlayer.UnitySendMessage("AndroidMsgHandler", "pauseRecord", "pauseRecord 222");
         }
		 
    }


    public void ResumeRecord() {
		// Sends messages before and after the resume, as PauseRecord does.
		UnityPlayer.UnitySendMessage("AndroidMsgHandler", "resumeRecord", "pauseRecord 111");
		if(recordService.isRunning()){
             recordService.resumeRecord();
			UnityPlayer.UnitySendMessage("AndroidMsgHandler", "resumeRecord", "pauseRecord 222");
         }
     }
	 
	 public void SetAppName(String appName) {
        stAppName = appName;
    }
	
	/**
	 * Gives the same folder RecordService writes to when given the same app name, creating it if
	 * needed, with no trailing slash.
	 */
	public String GetPath(String appName) {
		
		File picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		
		File appDir	= new File(picDir, appName);
		if (!appDir.exists()) {
            appDir.mkdirs();
        }
		return appDir.getPath();
    }
	
	public void Refresh(String path) {

         // Asks the media scanner to index the file so it appears in gallery apps.
         UnityPlayer.currentActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
    }
	 public void ShareText(String title,String description) {
    // Plain-text share with title as subject and description as body, sent through a chooser
    // titled "share via".
    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
    sharingIntent.setType("text/plain");
    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
	
    sharingIntent.putExtra(Intent.EXTRA_TEXT, description);
    startActivity(Intent.createChooser(sharingIntent, "share via"));
}
    
    
}
