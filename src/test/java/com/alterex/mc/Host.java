package com.alterex.mc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part, shared by the tests and the example: what Android, the device and the user do
 * around Recorder. Robolectric plays Android; this hands over the bound service, answers the
 * permission and screen-capture requests, and gives the device a back camera with a 1080p profile.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final RecordService service;
    final ActivityController<Recorder> controller;
    final Recorder recorder;
    int projectionStops;

    /** Launches Recorder from the manifest's launcher intent, with the given extra intent flags. */
    Host(int flags) {
        Recorder.stAppName = null;
        UnityPlayer.currentActivity = null;
        ShadowLog.clear();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_1080P, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_1080P, 2, 96000, 44100, 2, 30, 1920, 1080, 5000000, 30, 2));

        Intent bind = new Intent(app, RecordService.class);
        service = Robolectric.buildService(RecordService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(app, RecordService.class), service.onBind(bind));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch.addFlags(flags);
        controller = Robolectric.buildActivity(Recorder.class, launch).setup();
        recorder = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the pending permission request; returns its request code. */
    int answerPermission(boolean grant) {
        IntentForResult request = shadowOf(recorder).getNextStartedActivityForResult();
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                        request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(recorder).receiveResult(request.intent, Activity.RESULT_OK, answer);
        return request.requestCode;
    }

    /** Grants both permissions that Recorder asks for at start. */
    Host granted() {
        answerPermission(true);
        answerPermission(true);
        return this;
    }

    /** The user's answer to the screen-capture request that BeginRecord started (code 101). */
    void consent(boolean given) {
        IntentForResult request = shadowOf(recorder).getNextStartedActivityForResult();
        Binder token = new Binder();
        token.attachInterface(projection(token), IMediaProjection.Stub.DESCRIPTOR);
        Intent data = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        shadowOf(recorder).receiveResult(request.intent, given ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    /** The system's side of one granted projection. */
    private IMediaProjection projection(Binder token) {
        return (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder": return token;
                        case "isValid": case "canProjectVideo": return true;
                        case "stop": projectionStops++; return null;
                    }
                    Class<?> type = method.getReturnType();
                    return type == int.class ? 0 : type == boolean.class ? false : null;
                });
    }

    /** What the game received through UnitySendMessage, as "object.method: text". */
    static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
