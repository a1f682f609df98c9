/*
 * Drives Recorder through the calls a game makes, with Host playing Android, the device and the
 * user. It checks what reaches the bound RecordService, its MediaRecorder, the display manager and
 * the game's message log. Most tests call start() first, which launches the activity, grants both
 * permissions and reads the default display's metrics. record() runs one begin, consent and stop
 * cycle under the app name MyGame. Message lists come from Host.messages(), which holds only what
 * was logged since the Host constructor cleared the log.
 */
package com.alterex.mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    /**
     * This is the expected root of the recordings: GetPath and FileName results must start with
     * this public Pictures path.
     */
    private final String pictures =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
    private final DisplayMetrics metrics = new DisplayMetrics();
    private Host host;
    private Recorder recorder;

    /** Recorder started, bound and granted both permissions. */
    private void start() {
        host = new Host(0).granted();
        recorder = host.recorder;
        // Holds the default display's size. The tests expect it as the service's width and height
        // and as the video size.
        recorder.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    /**
     * Consent must come after BeginRecord, because it answers the screen-capture request that
     * BeginRecord opened. Without SetAppName the capture fails. Returns StopRecord's result: the
     * file path, or an empty string.
     */
    private String record() {
        recorder.SetAppName("MyGame");
        recorder.BeginRecord();
        host.consent(true);
        return recorder.StopRecord();
    }

    /**
     * Reads the service's private mediaRecorder field by reflection, so the field name here must
     * match the service's.
     */
    private ShadowMediaRecorder mediaRecorder() {
        return shadowOf((MediaRecorder) ReflectionHelpers.getField(host.service, "mediaRecorder"));
    }

    @Test
    public void startBindsTheServiceWithTheDisplaySizeAndClosingUnbindsIt() {
        start();
        assertEquals(metrics.widthPixels, host.service.width);
        assertEquals(metrics.heightPixels, host.service.height);
        // One binding at start and one unbinding after destroy show that destroy releases the
        // connection that create made.
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
        host.controller.pause().stop().destroy();
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
    }

    @Test
    public void anInstanceBroughtToFrontClosesAndBindsNothing() {
        // With FLAG_ACTIVITY_BROUGHT_TO_FRONT, the activity finishes at once, binds nothing and
        // asks for no permission.
        Host front = new Host(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        assertTrue(front.recorder.isFinishing());
        assertTrue(shadowOf(front.app).getBoundServiceConnections().isEmpty());
        assertNull(shadowOf(front.recorder).getNextStartedActivityForResult());
        // With this setting, unbinding throws, so destroy fails if it unbinds without handling
        // that exception.
        shadowOf(front.app).setUnbindServiceShouldThrowIllegalArgument(true);
        front.controller.pause().stop().destroy();
    }

    @Test
    public void asksForStorageThenAudioAndStaysOpenWhenBothAreGranted() {
        Host fresh = new Host(0);
        // The request codes fix the order: storage (102) is asked first and audio (103) second.
        assertEquals(102, fresh.answerPermission(true));
        assertEquals(103, fresh.answerPermission(true));
        assertFalse(fresh.recorder.isFinishing());
    }

    @Test
    public void aDeniedPermissionClosesTheActivity() {
        Host storageDenied = new Host(0);
        // Denying the first request is enough to finish. The second case shows that denying audio
        // after granting storage also finishes.
        storageDenied.answerPermission(false);
        assertTrue(storageDenied.recorder.isFinishing());
        Host audioDenied = new Host(0);
        audioDenied.answerPermission(true);
        audioDenied.answerPermission(false);
        assertTrue(audioDenied.recorder.isFinishing());
    }

    @Test
    public void getPathCreatesAndReturnsTheRecordingsFolder() {
        start();
        recorder.SetAppName("MyGame");
        String path = recorder.GetPath("MyGame");
        // For example, the name MyGame gives <Pictures>/MyGame, and the folder is created on the
        // call.
        assertEquals(pictures + "/MyGame", path);
        assertTrue(new File(path).isDirectory());
    }

    @Test
    public void beginRecordWithConsentRecordsTheScreenIntoTheAppFolder() {
        start();
        recorder.SetAppName("MyGame");
        recorder.BeginRecord();
        // BeginRecord only opens the screen-capture request with code 101; recording starts once
        // consent is delivered.
        assertEquals(101, shadowOf(recorder).peekNextStartedActivityForResult().requestCode);
        host.consent(true);
        String path = host.service.FileName();
        // The name is digits followed by _MB.mp4, inside the app folder named by SetAppName.
        assertTrue(path, path.matches(pictures + "/MyGame/\\d+_MB\\.mp4"));
        assertEquals(List.of("AndroidMsgHandler.startRecord: " + path), Host.messages());
        ShadowMediaRecorder shadow = mediaRecorder();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals(path, shadow.getOutputPath());
        assertEquals(metrics.widthPixels, shadow.getVideoWidth());
        assertEquals(metrics.heightPixels, shadow.getVideoHeight());
        // The last display is the virtual one made for the capture, and it must carry the screen's
        // density.
        Display[] displays = recorder.getSystemService(DisplayManager.class).getDisplays();
        DisplayMetrics virtual = new DisplayMetrics();
        displays[displays.length - 1].getRealMetrics(virtual);
        assertEquals(metrics.densityDpi, virtual.densityDpi);
    }

    @Test
    public void declinedConsentOrNoAppNameFails() {
        start();
        // The first attempt is declined. The second has consent but no app name, so both report
        // RecordFaild. Only the accepted projection is stopped, hence one stop.
        recorder.BeginRecord();
        host.consent(false);
        recorder.BeginRecord();
        host.consent(true);
        String failed = "AndroidMsgHandler.RecordFaild: startRecord Failed";
        assertEquals(List.of(failed, failed), Host.messages());
        assertFalse(host.service.isRunning());
        assertEquals(1, host.projectionStops);
    }

    @Test
    public void pauseAndResumeAnswerEveryCallAndReachTheRecorderOnlyWhileRecording() {
        start();
        // Before any recording, both calls still answer the game with code 111 but leave the
        // recorder untouched.
        recorder.PauseRecord();
        recorder.ResumeRecord();
        assertEquals(List.of("AndroidMsgHandler.pauseRecord: pauseRecord 111",
                "AndroidMsgHandler.resumeRecord: pauseRecord 111"), Host.messages());
        recorder.SetAppName("MyGame");
        recorder.BeginRecord();
        host.consent(true);
        recorder.PauseRecord();
        recorder.ResumeRecord();
        // subList(3, 7) skips the two earlier replies and the startRecord message. While
        // recording, each call answers 111 and then 222.
        assertEquals(List.of("AndroidMsgHandler.pauseRecord: pauseRecord 111",
                "AndroidMsgHandler.pauseRecord: pauseRecord 222",
                "AndroidMsgHandler.resumeRecord: pauseRecord 111",
                "AndroidMsgHandler.resumeRecord: pauseRecord 222"), Host.messages().subList(3, 7));
    }

    @Test
    public void stopRecordEndsTheRecordingAndANewConsentRecordsAgain() {
        start();
        // With nothing recording, StopRecord returns an empty string.
        assertEquals("", recorder.StopRecord());
        String first = record();
        assertEquals(host.service.FileName(), first);
        assertFalse(host.service.isRunning());
        // After stop, the recorder is back in its initial state, the projection has been stopped
        // once, and only the default display remains.
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, mediaRecorder().getState());
        assertEquals(1, host.projectionStops);
        assertEquals(1, recorder.getSystemService(DisplayManager.class).getDisplays().length);
        // Advancing Robolectric's clock by one millisecond keeps the second recording from
        // starting at the same instant as the first, which the differing names rely on.
        SystemClock.sleep(1);
        String second = record();
        assertNotEquals(first, second);
        assertEquals(2, host.projectionStops);
    }

    /** A device's recorder with no frames yet when it is stopped: stop() throws, as on the platform. */
    @Implements(MediaRecorder.class)
    public static class NoFramesYet extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            // Every stop() throws under this shadow, so each record() here ends in StopRecord's
            // error case.
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    @Config(shadows = NoFramesYet.class)
    public void stopBeforeAnyFrameStillReleasesTheCaptureAndReturnsNoPath() {
        start();
        // The failed stop still gives an empty path. The capture, the projection and the virtual
        // display are released just as after a normal stop.
        assertEquals("", record());
        assertFalse(host.service.isRunning());
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, mediaRecorder().getState());
        assertEquals(1, host.projectionStops);
        assertEquals(1, recorder.getSystemService(DisplayManager.class).getDisplays().length);
    }

    @Test
    public void refreshAsksTheMediaScannerForTheFile() {
        start();
        recorder.Refresh("/sdcard/Pictures/MyGame/1_MB.mp4");
        Intent scan = shadowOf(host.app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file:///sdcard/Pictures/MyGame/1_MB.mp4", scan.getDataString());
    }

    @Test
    public void shareTextOpensTheChooserForAPlainTextSend() {
        start();
        recorder.ShareText("Title", "Description");
        Intent chooser = shadowOf(recorder).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser title is the fixed text "share via". The subject and text come from
        // ShareText's two arguments, in order.
        assertEquals("share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Title", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Description", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
