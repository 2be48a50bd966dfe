/*
 * The host's part of running the app in Robolectric (a stand-in for Android itself, not the app's
 * code): it builds ui/MainActivity, grants the permission the app asks for, turns the adapter on,
 * creates and destroys the credential service when the app starts or stops it, opens the screens
 * the app starts for a result and hands their results back, and moves the main looper on in step
 * with real time while the stand-in devices advertise.
 */
package com.alviren.symmetryblue2.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alviren.symmetryblue2.R;
import com.alviren.symmetryblue2.service.AmagCredentialService;
import com.alviren.symmetryblue2.ui.EnrollActivity;
import com.alviren.symmetryblue2.ui.MainActivity;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public final class Host {
    public ActivityController<MainActivity> main;
    public ServiceController<AmagCredentialService> service;
    public ActivityController<EnrollActivity> enroll;
    public final List<StandInDevice> devices = new ArrayList<>();
    /** Whether the host grants the permission the app asks for. */
    public boolean grantPermission = true;

    private final PrintStream out;
    private ShadowActivity.PermissionsRequest answeredRequest;
    private Intent enrollIntent;
    private String shown = "";
    private Toast toast;
    private Dialog dialog;

    /** out receives what the screen shows as it changes; null keeps the host quiet. */
    public Host(PrintStream out) {
        this.out = out;
    }

    public static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /** Starts the launcher activity as Android would, with the adapter on or off. */
    public MainActivity launch(boolean adapterOn) {
        // Frames run as the clock moves with real time, so animations take their real length.
        ShadowChoreographer.setPaused(true);
        shadowOf(adapter()).setState(adapterOn ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        step();
        return main.get();
    }

    /** Moves the main looper on by one frame, then does the host's part of what the app asked for. */
    public void step() {
        step(ShadowChoreographer.getFrameDelay());
    }

    private void step(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        if (enroll != null && enroll.get().isFinishing()) {
            enroll.pause();
            main.restart();
            shadowOf(main.get()).receiveResult(enrollIntent, shadowOf(enroll.get()).getResultCode(), null);
            main.resume();
            enroll.stop().destroy();
            enroll = null;
        }
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        if (stopped != null && service != null) {
            service.destroy();
            service = null;
        }
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started != null && service == null) {
            service = Robolectric.buildService(AmagCredentialService.class, started).create();
        }
        ShadowActivity shadowMain = shadowOf(main.get());
        ShadowActivity.PermissionsRequest request = shadowMain.getLastRequestedPermission();
        if (request != null && request != answeredRequest) {
            answeredRequest = request;
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, grantPermission ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (grantPermission) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            main.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        ShadowActivity.IntentForResult forResult;
        while ((forResult = shadowMain.getNextStartedActivityForResult()) != null) {
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(forResult.intent.getAction())) {
                adapter().enable();
                shadowMain.receiveResult(forResult.intent, Activity.RESULT_OK, null);
            } else if (forResult.intent.getComponent() != null
                    && forResult.intent.getComponent().getClassName().equals(EnrollActivity.class.getName())) {
                enrollIntent = forResult.intent;
                main.pause().stop();
                enroll = Robolectric.buildActivity(EnrollActivity.class, forResult.intent).setup();
            }
        }
        for (StandInDevice device : devices) {
            if (device.kind == StandInDevice.Kind.ENROLLER) device.inRange = enroll != null;
            device.advertise();
        }
        shadowOf(Looper.getMainLooper()).idle();
        report();
    }

    /** Moves the main looper on in step with real time, for the app's timers and sleeps. */
    public void run(long millis) throws InterruptedException {
        long start = System.currentTimeMillis();
        long moved = 0;
        while (moved < millis) {
            Thread.sleep(ShadowChoreographer.getFrameDelay().toMillis());
            long now = System.currentTimeMillis() - start;
            step(Duration.ofMillis(now - moved));
            moved = now;
        }
    }

    /** Closes the screens as Android would when the user leaves the app. */
    public void close() {
        main.get().finish();
        if (enroll != null) {
            enroll.pause().stop().destroy();
            enroll = null;
            main.destroy();
        } else {
            main.pause().stop().destroy();
        }
        step();
        main = null;
    }

    /** The background's drawable name and whether the progress ring shows. */
    public String screen() {
        View root = main.get().findViewById(R.id.root);
        String background = main.get().getResources().getResourceEntryName(
                shadowOf(root.getBackground()).getCreatedFromResId());
        boolean ring = main.get().findViewById(R.id.progress).getVisibility() == View.VISIBLE;
        return "background " + background + (ring ? ", progress ring shown" : ", progress ring hidden");
    }

    /** A dialog's title, text and buttons. */
    public static String texts(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return view.getVisibility() == View.VISIBLE && text.length() > 0 ? "[" + text + "]" : "";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private void report() {
        if (out == null || main == null) return;
        String now = (enroll != null ? "enrollment screen open, " : "") + screen();
        if (!now.equals(shown)) out.println("screen: " + (shown = now));
        if (ShadowToast.getLatestToast() != toast && (toast = ShadowToast.getLatestToast()) != null) {
            out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (ShadowDialog.getLatestDialog() != dialog && (dialog = ShadowDialog.getLatestDialog()) != null) {
            out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
        }
    }
}
