package com.alviren.symmetryblue2.bleauth.transaction

import com.alviren.symmetryblue2.bleauth.events.BluetoothState
import com.alviren.symmetryblue2.bleauth.events.BtState
import com.alviren.symmetryblue2.bleauth.events.BtUserEvent
import com.alviren.symmetryblue2.bleauth.events.CommandCodes
import com.alviren.symmetryblue2.bleauth.events.Frame
import org.greenrobot.eventbus.EventBus

/**
 * Reader authentication over the notify characteristic. BleController builds and signs the
 * first Frame; the reader answers with an ack or a nack and the session ends.
 */
object ReaderTransaction : Transceiver {

    //the frame is already built, so it is written as it is
    override fun send(data: ByteArray): ByteArray? = data

    //a null reply ends the session
    override fun receive(rspBytes: ByteArray): ByteArray? {
        when (Frame.PARSER.parse(rspBytes).kind) {
            CommandCodes.instance.ackCode -> {
                DeviceCooldown.instance.recordDevice(BluetoothState.device!!)
                EventBus.getDefault().post(BtUserEvent(BtState.COMPLETE))
            }
            //the reader cannot read this frame
            CommandCodes.instance.nackCode -> EventBus.getDefault().post(BtUserEvent(BtState.OUTDATED_FIRMWARE))
        }
        return null
    }
}
