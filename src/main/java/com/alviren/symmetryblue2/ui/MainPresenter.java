/*
 * Connects the main screen to a background credential service and to Bluetooth state events.
 * attachView binds the activity, shows instructions on first open, prepares the device id, asks
 * for coarse location and starts the service; onPause stops it. onStart and onStop register and
 * unregister broadcast receivers and the event bus subscription, so onBtUserEvent only fires
 * between them. Static fields outlive any one activity: enrollment stops the service and sets a
 * flag that the next onStart reads to restart it. Background and dialog reactions to events are
 * suppressed for 3 seconds after a COMPLETE.
 */
package com.alviren.symmetryblue2.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.alviren.symmetryblue2.R;
import com.alviren.symmetryblue2.receiver.ReceiverRegistry;
import com.alviren.symmetryblue2.util.VibrationHelper;
import com.alviren.symmetryblue2.bleauth.BleUtils;
import com.alviren.symmetryblue2.bleauth.FirstOpenChecker;
import com.alviren.symmetryblue2.bleauth.events.BtEnableRequester;
import com.alviren.symmetryblue2.bleauth.events.BtState;
import com.alviren.symmetryblue2.bleauth.events.BtStateTracker;
import com.alviren.symmetryblue2.bleauth.events.BtUserEvent;
import com.alviren.symmetryblue2.bleauth.events.LocationPermission;
import com.alviren.symmetryblue2.bleauth.events.PermissionType;
import com.alviren.symmetryblue2.bleauth.transaction.DeviceIdProvider;
import com.alviren.symmetryblue2.service.AmagCredentialService;
import com.alviren.symmetryblue2.ui.dialog.AboutDialog;
import com.alviren.symmetryblue2.ui.dialog.DeviceIdDialog;
import com.alviren.symmetryblue2.ui.dialog.InstructionsDialog;
import com.alviren.symmetryblue2.ui.dialog.OutdatedFirmwareDialog;
import com.alviren.symmetryblue2.ui.dialog.ResetRangeDialog;
import com.alviren.symmetryblue2.ui.dialog.Toaster;
import com.alviren.symmetryblue2.ui.base.BasePresenter;
import com.alviren.symmetryblue2.ui.base.BaseView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainPresenter implements BasePresenter {

    /**
     * Lazily created; the constructor is private, so getInstance is the only way to get a
     * presenter. Static fields keep their values while the process lives, even if the activity is
     * recreated.
     */
    private static MainPresenter instance = null;
    /**
     * Set by startEnrollment and cleared by the next onStart, which then restarts the service only
     * if coarse location is granted.
     */
    private static boolean isEnrolling = false;
    /**
     * Kept so stopCredentialService stops the same service it started; only assigned when
     * startCredentialService actually starts one.
     */
    private Intent serviceIntent;
    /**
     * Set by attachView and used by every other method, so attachView must run first.
     */
    private MainActivity activity;
    /**
     * Wall-clock millis of the last handled COMPLETE; 0 means none, so the window is already over.
     */
    private static long lastCompleteTime = 0;

    private MainPresenter() {
    }

    public static MainPresenter getInstance() {
        if (instance == null) {
            instance = new MainPresenter();
        }
        return instance;
    }

    private void recordCompleteTime() {
        lastCompleteTime = System.currentTimeMillis();
    }

    // State changes are ignored for three seconds after a completed transaction
    private boolean isWithinCompleteWindow(){
        // Example: COMPLETE at 10,000 ms makes events before 13,000 ignored; one at exactly 13,000
        // is handled because the test is strict.
        return System.currentTimeMillis() < (lastCompleteTime + 3000);
    }

    /**
     * The running flag guard keeps repeated calls from attachView, the permission result and
     * onStart from starting the service twice.
     */
    private void startCredentialService(){
        if (!AmagCredentialService.running) {
            BleUtils.logDebug("START SERVICE");
            serviceIntent = new Intent(activity.getApplicationContext(), AmagCredentialService.class);
            activity.startService(serviceIntent);
        }
    }

    private void stopCredentialService(){
        if (AmagCredentialService.running) {
            BleUtils.logDebug("STOP SERVICE");
            activity.stopService(serviceIntent);
        }
    }

    /**
     * The service is stopped before the enrollment screen opens, and the flag lets onStart restart
     * it when the user returns.
     */
    private void startEnrollment(){
        isEnrolling = true;
        stopCredentialService();
        Intent enrollIntent = new Intent(activity, EnrollActivity.class);
        // 69 is the request code of the enrollment screen
        activity.startActivityForResult(enrollIntent, 69);
    }

    /**
     * item is a menu resource id; ids not listed here are ignored.
     */
    public void onMenuItemSelected(final int item){
        switch (item) {
            case R.id.menu_view_device_id:
                DeviceIdDialog.show(activity);
                break;
            case R.id.menu_enroll_device:
                startEnrollment();
                break;
            case R.id.menu_reset_read_range:
                ResetRangeDialog.show(activity);
                break;
            case R.id.menu_about:
                AboutDialog.show(activity);
                break;
        }
    }

    /**
     * Other request codes are ignored; any result other than RESULT_OK, such as a cancelled
     * screen, shows the cancelled toast.
     */
    public void onActivityResult(int requestCode, int resultCode){
        if(requestCode == 69){
            if (resultCode == Activity.RESULT_OK) {
                Toaster.show(activity.getString(R.string.enrollment_complete), activity.getApplicationContext());
            } else {
                Toaster.show(activity.getString(R.string.enrollment_cancelled), activity.getApplicationContext());
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        if (requestCode == LocationPermission.instance.getRequestCode()) {
            // An empty grantResults array, which Android sends when the request is interrupted,
            // starts nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Records the grant in LocationPermission too, which onStart reads after enrollment.
                LocationPermission.instance.requestCoarseLocation(activity);
                startCredentialService();
            }
        }
    }

    /**
     * The view must be a MainActivity or the cast throws. firstOpen is true only when the checker
     * reports a first open, and that value is passed on to getOrCreateDeviceId.
     */
    public void attachView(BaseView view){
        this.activity = (MainActivity) view;
        boolean firstOpen = false;
        if(FirstOpenChecker.instance.checkAndMarkFirstOpen(activity.getBaseContext())){
            InstructionsDialog.show(activity);
            firstOpen = true;
        }
        DeviceIdProvider.instance.getOrCreateDeviceId(activity.getBaseContext(), firstOpen);
        LocationPermission.instance.requestCoarseLocation(activity);
        startCredentialService();
    }

    public void onPause(){
        stopCredentialService();
    }

    /**
     * greenrobot EventBus throws if the same subscriber registers twice, so onStart and onStop
     * must alternate.
     */
    public void onStart(){
        if(isEnrolling) {
            isEnrolling = false;
            if (LocationPermission.instance.isCoarseGranted()) {
                startCredentialService();
            }
        }
        ReceiverRegistry.instance.register(activity);
        EventBus.getDefault().register(this);
    }

    public void onStop(){
        EventBus.getDefault().unregister(this);
        ReceiverRegistry.instance.unregister(activity);
    }

    /**
     * Runs on the main thread because it touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBtUserEvent(BtUserEvent event) {
        // The spinner is hidden for every state but CONNECTING, even inside the completion window.
        if(event.getState() != BtState.CONNECTING){
            activity.hideProgress();
        }

        // Inside the window every state is dropped, including ERROR, ENABLE_BT and
        // OUTDATED_FIRMWARE, so the success background stays up.
        if(!isWithinCompleteWindow()) {
            switch (event.getState()) {
                case RUNNING:
                case STOPPED:
                    activity.setBackground(R.drawable.gradient_background);
                    break;
                case IN_RANGE:
                    activity.setBackground(R.drawable.gradient_in_range);
                    break;
                case CONNECTING:
                    activity.setBackground(R.drawable.gradient_in_range);
                    activity.showProgress();
                    break;
                // A COMPLETE that arrives inside the window is itself ignored, so the window is
                // not extended.
                case COMPLETE:
                    VibrationHelper.vibrate(activity.getBaseContext());
                    activity.setBackground(R.drawable.gradient_success);
                    recordCompleteTime();
                    break;
                case ERROR:
                    activity.setBackground(R.drawable.gradient_error);
                    Toaster.show(activity.getString(R.string.an_error_occurred), activity);
                    break;
                case ENABLE_BT:
                    BtEnableRequester.instance.requestEnable(activity);
                    break;
                case OUTDATED_FIRMWARE:
                    OutdatedFirmwareDialog.show(activity);
                    break;
            }
        }
    }
}
