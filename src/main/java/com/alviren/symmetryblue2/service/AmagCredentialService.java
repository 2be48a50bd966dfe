package com.alviren.symmetryblue2.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.IBinder;

import com.alviren.symmetryblue2.bleauth.events.BleController;
import com.alviren.symmetryblue2.bleauth.events.BluetoothState;
import com.alviren.symmetryblue2.bleauth.events.BtState;
import com.alviren.symmetryblue2.bleauth.events.BtStateTracker;
import com.alviren.symmetryblue2.bleauth.events.BtUserEvent;
import com.alviren.symmetryblue2.bleauth.events.PermissionType;
import com.alviren.symmetryblue2.bleauth.events.Role;

import org.greenrobot.eventbus.EventBus;

/**
 * Runs BleController as a READER for as long as the main screen keeps the service started.
 */
public class AmagCredentialService extends Service {

    /**
     * Read by MainPresenter so the service is started and stopped once.
     */
    public static boolean running = false;

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        BleController.INSTANCE.start(this, Role.READER);
        BtStateTracker.instance.setReadiness(PermissionType.SERVICE, true);
        BluetoothAdapter adapter = BluetoothState.instance.getAdapter();
        if (adapter != null && adapter.isEnabled()) {
            BtStateTracker.instance.setReadiness(PermissionType.ADAPTER, true);
        } else {
            EventBus.getDefault().post(new BtUserEvent(BtState.ENABLE_BT));
        }
    }

    @Override
    public void onDestroy() {
        BtStateTracker.instance.setReadiness(PermissionType.SERVICE, false);
        BleController.INSTANCE.shutdown(this);
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
