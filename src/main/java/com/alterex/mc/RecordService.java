/*
 * Records the screen to an MP4 file as a bound service. A client binds, gets this instance through
 * RecordBinder, supplies size and density with setConfig and a MediaProjection with
 * setMediaProject, then calls startRecord. Pause, resume and stop all work on the one
 * MediaRecorder made in onCreate, which is reset between recordings and released only in
 * onDestroy. The running flag is the shared state that each operation checks first. FileName
 * exposes the path that initRecorder last chose.
 */
package com.alterex.mc;

import android.app.Service;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.widget.Toast;

import java.io.File;

public class RecordService extends Service{
    /**
     * Set true only after MediaRecorder.start succeeds and cleared first thing in stopRecord;
     * pause and resume leave it alone, so it stays true while paused.
     */
    private boolean running;
    private AudioManager mAudioManager;

    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;

    /**
     * Both stay 0 until setConfig; they size the recorded video and the virtual display alike, so
     * they must be set before startRecord.
     */
    public int width = 0;
    public int height = 0;
    private int dpi;
    File videoFile;
	private String fileName;
    private HandlerThread serviceThread;

	/**
	 * Null until the first startRecord; it is set before the recorder is prepared, so it holds the
	 * new path even when that start then fails.
	 */
	public String FileName() {
        return fileName;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new RecordBinder();
    }

    /**
     * Returning the service object itself lets a client in the same process call its methods
     * directly.
     */
    public class RecordBinder extends Binder {
        public RecordService getRecordService(){
            return RecordService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A background-priority thread, started here and quit in onDestroy.
        serviceThread = new HandlerThread("service_thread",Process.THREAD_PRIORITY_BACKGROUND);
        serviceThread.start();
        running=false;
        mediaRecorder = new MediaRecorder();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping first finishes any running file and stops the projection before the recorder is
        // released; when idle, stopRecord just returns false.
        stopRecord();
        mediaRecorder.release();
        serviceThread.quit();
    }

    public void setMediaProject(MediaProjection project){
        mediaProjection = project;
    }
    public boolean isRunning(){
        return running;
    }
    public void setConfig(int width,int height,int dpi){
        this.width = width;
        this.height = height;
        this.dpi = dpi;
    }

    /**
     * The order matters. initRecorder prepares the recorder first, because the virtual display
     * draws into mediaRecorder.getSurface(). start() comes last. running becomes true only if all
     * three steps succeed; a failed step releases the display and stops the projection. Without a
     * projection, or while already recording, this returns false.
     */
    public boolean startRecord(){
        if(mediaProjection==null||running){
            return false;
        }
		boolean started = true;
		try{
			initRecorder();
			createVirtualDisplay();
			mediaRecorder.start();
			running = true;
		}catch(Exception e){
			started =false;
			if(virtualDisplay!=null){
				virtualDisplay.release();
			}
			mediaProjection.stop();
		}
        return started;
    }
    public boolean pauseRecord(){
        if(mediaProjection==null||!running){
            return false;
        }
		// MediaRecorder.pause and resume need API level 24 or higher.
		mediaRecorder.pause();
        return true;
    }


    public boolean resumeRecord(){
        if(mediaProjection==null||!running){
           return false;
       }
        mediaRecorder.resume();
        return true;
    }


    /**
     * This stops the projection, so setMediaProject must supply a new one before the next
     * startRecord. Returns false when the recorder could not finish the file, for example when
     * it is stopped before any frame was written; the display and projection are released anyway.
     */
    public boolean stopRecord() {
        if(!running){
            return false;
        }
        running = false;
        boolean finished = true;
        try{
            mediaRecorder.stop();
        }catch(RuntimeException e){
            finished = false;
        }
            // reset runs even after a failed stop, returning the recorder to its initial state so
            // initRecorder can configure it again.
            mediaRecorder.reset();
            virtualDisplay.release();
            mediaProjection.stop();

        return finished;
    }

    private void createVirtualDisplay(){
        // The callback overrides nothing, so projection events are not acted on here.
        mediaProjection.registerCallback(new MediaProjection.Callback(){}, null);
        // AUTO_MIRROR copies the screen into the recorder's surface at width×height and dpi; a
        // 1080×2340 screen gives a 1080×2340 video.
        virtualDisplay=mediaProjection.createVirtualDisplay("MainScreen",width,height,dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,mediaRecorder.getSurface(),null,null);
    }

    private void initRecorder() {


        File picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		
		
		// Recorder.stAppName names the folder under Pictures; if it is still null, the File
		// constructor throws NullPointerException, which startRecord catches as a failed start.
		File appDir	= new File(picDir, Recorder.stAppName);
		if (!appDir.exists()) {
            appDir.mkdirs();
        }
		
        // The name is the current time in milliseconds followed by _MB.mp4.
        fileName = appDir.getPath() + "/" + System.currentTimeMillis() + "_MB.mp4";
        videoFile = new File(fileName);

try {
    if (mediaRecorder == null) {
        mediaRecorder = new MediaRecorder();
    } else {
        // MediaRecorder requires this order: sources, then output format, then size, rates and
        // encoders, then output file, and prepare last.
        mediaRecorder.reset();
    }
    mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
	mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);


	// The 1080p profile is read only for its frame rate.
	CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
	
	
    mediaRecorder.setVideoSize(width, height);
	mediaRecorder.setAudioEncodingBitRate(44100);
    // 5*1024*1024 is 5,242,880 bits per second.
    mediaRecorder.setVideoEncodingBitRate(5*1024*1024);
	mediaRecorder.setVideoFrameRate(profile.videoFrameRate);
	mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
    mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
    mediaRecorder.setOutputFile(videoFile.getAbsolutePath());
    mediaRecorder.prepare();
} catch (Exception e) {
    e.printStackTrace();
    // Rethrowing lets startRecord's catch release the display and stop the projection.
    throw new IllegalStateException(e);
} 


    }

    /**
     * Returns the external storage root plus "/ScreenRecord/", creating it and showing the path in
     * a toast; returns null when storage is not mounted or the folder cannot be made.
     */
    public String getsaveDirectory() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String rootDir = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/ScreenRecord/";
            File file = new File(rootDir);
            if (!file.exists()) {
                if(!file.mkdirs()){
                    return null;
                }
            }
			Toast.makeText(getApplicationContext(), rootDir, Toast.LENGTH_SHORT).show();
            return rootDir;
        }else{
            return null;
        }
    }
}
