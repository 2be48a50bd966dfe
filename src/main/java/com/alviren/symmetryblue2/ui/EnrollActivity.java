package com.alviren.symmetryblue2.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.alviren.symmetryblue2.R;
import com.alviren.symmetryblue2.bleauth.events.BleController;
import com.alviren.symmetryblue2.bleauth.events.BtState;
import com.alviren.symmetryblue2.bleauth.events.BtStateTracker;
import com.alviren.symmetryblue2.bleauth.events.BtUserEvent;
import com.alviren.symmetryblue2.bleauth.events.PermissionType;
import com.alviren.symmetryblue2.bleauth.events.Role;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Enrollment screen, opened for a result by MainPresenter while the credential service is stopped.
 * It runs BleController as ENROLLER and closes with RESULT_OK once the enroller completes.
 */
public class EnrollActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enroll);
    }

    /**
     * Takes the place of the stopped credential service, so the readiness latch starts the scan.
     */
    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        BleController.INSTANCE.start(this, Role.ENROLLER);
        BtStateTracker.instance.setReadiness(PermissionType.SERVICE, true);
    }

    /**
     * Frees BleController before the main screen restarts the credential service.
     */
    @Override
    protected void onPause() {
        BtStateTracker.instance.setReadiness(PermissionType.SERVICE, false);
        BleController.INSTANCE.shutdown(this);
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBtUserEvent(BtUserEvent event) {
        if (event.getState() == BtState.COMPLETE) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
