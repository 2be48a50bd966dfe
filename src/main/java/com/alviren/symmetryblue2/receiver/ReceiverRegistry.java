package com.alviren.symmetryblue2.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alviren.symmetryblue2.bleauth.events.BtStateTracker;
import com.alviren.symmetryblue2.bleauth.events.LatchEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Stops the scan while the screen is off and lets it resume, when the app is ready, once the
 * screen is on again.
 */
public final class ReceiverRegistry extends BroadcastReceiver {
    public static ReceiverRegistry instance = new ReceiverRegistry();

    private ReceiverRegistry() {}

    public final void register(Context context) {
        IntentFilter theFilter = new IntentFilter();
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);
        theFilter.addAction(Intent.ACTION_SCREEN_ON);
        context.registerReceiver(this, theFilter);
    }

    public final void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            EventBus.getDefault().post(new LatchEvent(false));
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            EventBus.getDefault().post(new LatchEvent(BtStateTracker.instance.isReady()));
        }
    }
}
