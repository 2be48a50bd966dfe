package com.alviren.symmetryblue2.bleauth.transaction

import com.alviren.symmetryblue2.bleauth.events.BluetoothState
import com.alviren.symmetryblue2.bleauth.events.BtState
import com.alviren.symmetryblue2.bleauth.events.BtUserEvent
import com.alviren.symmetryblue2.bleauth.events.CommandCodes
import com.alviren.symmetryblue2.bleauth.events.Frame
import org.greenrobot.eventbus.EventBus

/**
 * Fallback in READER mode for a reader with only the write characteristic: the raw device ID is
 * written at once and an ack completes the session.
 */
object EnrollerTransaction : Transceiver {

    //the raw device ID goes out as it is
    override fun send(data: ByteArray): ByteArray? = data

    //a null reply ends the session
    override fun receive(rspBytes: ByteArray): ByteArray? {
        if (Frame.PARSER.parse(rspBytes).kind == CommandCodes.instance.ackCode) {
            DeviceCooldown.instance.recordDevice(BluetoothState.device!!)
            EventBus.getDefault().post(BtUserEvent(BtState.COMPLETE))
        }
        return null
    }
}
