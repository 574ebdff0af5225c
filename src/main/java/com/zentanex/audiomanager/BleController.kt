/*
 * Relays traffic between a BlePipe and a BleChannel. initialize has to run first: it stores the
 * channel and starts the pipe with this object as the pipe's delegate. After that, incoming
 * commands and status changes pass straight to the channel, and outgoing commands are prefixed
 * before they reach the pipe.
 */
package com.zentanex.audiomanager

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.util.Log

import java.io.InputStream
import java.io.OutputStream

/**
 *
 * BleController starts the underlying BlePipe and forwards its events to a BleChannel
 */

class BleController : BlePipe.BleDelegate {
    private val blePipe: BlePipe = BlePipe()
    var delegate: BleChannel? = null
    var context: Context? = null
    var readPipe: InputStream? = null
    var writePipe: OutputStream? = null
    var bleDevice: BluetoothDevice? = null

    interface BleChannel {
        fun bleReceivedData(data: ByteArray)
        fun bleDeviceStatus(status: BleStatus)
    }

    fun initialize(context: Context, delegate: BleChannel) {
        Log.w("BLE: ", "=== Initializing ========== BLE ================")
        this.context = context
        this.delegate = delegate
        blePipe.start(context, this)
    }

    override fun receiveCommand(command: ByteArray) {
        // Until initialize sets delegate, incoming data is dropped silently.
        delegate?.bleReceivedData(command)
    }

    override fun bleStatus(status: BleStatus) {
        delegate?.bleDeviceStatus(status)
    }

    fun send(command: ByteArray) {
        // Four zero bytes go in front, so a 3-byte command reaches the pipe as 7 bytes.
        blePipe.sendCommand(byteArrayOf(0x00, 0x00,0x00,0x00) + command)
    }
}
