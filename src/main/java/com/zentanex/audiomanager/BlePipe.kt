/*
 * Connects over GATT to the first bonded device that is not classic-only. After service discovery,
 * it uses the first characteristic with both write and notify as the channel and turns on its
 * notifications. The delegate hears Connected, then Ready once a channel is found, and
 * Disconnected when the link drops. Notified values go unchanged to receiveCommand. start sets the
 * delegate and gatt, so sendCommand does nothing before it.
 */
package com.zentanex.audiomanager

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import java.util.UUID

/**
 * BLE link to the first bonded LE accessory. Its first characteristic that can be both written and
 * notified carries the commands out and the data in.
 */
@SuppressLint("MissingPermission")
class BlePipe {

    interface BleDelegate {
        fun receiveCommand(command: ByteArray)
        fun bleStatus(status: BleStatus)
    }

    /**
     * The standard client characteristic configuration descriptor; it is written with
     * ENABLE_NOTIFICATION_VALUE so the device sends notifications.
     */
    private val clientConfig = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    private var delegate: BleDelegate? = null
    private var gatt: BluetoothGatt? = null
    private var channel: BluetoothGattCharacteristic? = null

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                delegate?.bleStatus(BleStatus.Connected)
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // With the channel cleared, sendCommand drops commands until services are
                // discovered again.
                channel = null
                delegate?.bleStatus(BleStatus.Disconnected)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val props = BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY
            // If no characteristic has both properties, the channel stays null and Ready is never
            // reported.
            channel = gatt.services.flatMap { it.characteristics }.firstOrNull { (it.properties and props) == props }
            channel?.let {
                gatt.setCharacteristicNotification(it, true)
                it.getDescriptor(clientConfig)?.let { d ->
                    d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    gatt.writeDescriptor(d)
                }
                delegate?.bleStatus(BleStatus.Ready)
            }
        }

        @Deprecated("Deprecated in API 33")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            delegate?.receiveCommand(characteristic.value)
        }
    }

    fun start(context: Context, delegate: BleDelegate) {
        this.delegate = delegate
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // With no adapter or no matching bonded device, gatt stays null and no status is ever
        // reported.
        val device = adapter?.bondedDevices?.firstOrNull { it.type != BluetoothDevice.DEVICE_TYPE_CLASSIC }
        gatt = device?.connectGatt(context, false, callback)
    }

    /**
     * Dropped while no characteristic is ready.
     */
    fun sendCommand(command: ByteArray) {
        val c = channel ?: return
        c.value = command
        gatt?.writeCharacteristic(c)
    }
}
