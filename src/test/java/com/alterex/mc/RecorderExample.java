package com.alterex.mc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Android (here Robolectric) launches Recorder, the user grants its permissions and
 * consents to the capture, and this plays the game's part for one full record cycle, printing each
 * thing the game receives. Run with: mvn -B test -Dtest=RecorderExample
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderExample {
    @Test
    public void run() {
        Host host = new Host(0);
        System.out.println("permission request " + host.answerPermission(true) + " granted");
        System.out.println("permission request " + host.answerPermission(true) + " granted");
        Recorder recorder = host.recorder;
        recorder.SetAppName("MyGame");
        System.out.println("GetPath(\"MyGame\") returned " + recorder.GetPath("MyGame"));
        recorder.BeginRecord();
        host.consent(true);
        recorder.PauseRecord();
        recorder.ResumeRecord();
        String path = recorder.StopRecord();
        for (String message : Host.messages()) {
            System.out.println("UnitySendMessage " + message);
        }
        System.out.println("StopRecord() returned " + path);
        recorder.Refresh(path);
        Intent scan = shadowOf(host.app).getBroadcastIntents().get(0);
        System.out.println("Refresh broadcast " + scan.getAction() + " " + scan.getDataString());
        recorder.ShareText("My recording", "Look at this");
        Intent chooser = shadowOf(recorder).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        System.out.println("ShareText opened \"" + chooser.getStringExtra(Intent.EXTRA_TITLE) + "\" for "
                + send.getAction() + " " + send.getType() + ": " + send.getStringExtra(Intent.EXTRA_SUBJECT)
                + " / " + send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
