/*
 * Drives a BluePipe for classic Bluetooth. initialize builds and starts the pipe and passes the
 * device list it returns to a BluetoothChannel. After that, pipe events are relayed to the channel
 * tagged as ConnectionType.Bluetooth. send frames each outgoing buffer with a six-byte header and
 * a trailing checksum. Incoming frames are tested for the push header and stripped of framing
 * before delivery. initialize must precede send, connectDevice and deinit, because they
 * dereference bPipe with !!.
 */
package com.zentanex.audiomanager

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

//
//  bluetooth methods
class BluetoothController: BluePipe.BluePipeDelegate {

    /**
     * Callbacks that this controller raises; deviceList receives the map returned by
     * BluePipe.start.
     */
    interface BluetoothChannel {
        fun deviceList( devices: HashMap<String, String> )
        fun deviceArrived(type:ConnectionType, device : BluetoothDevice)
        fun deviceVanished(type: ConnectionType, device: BluetoothDevice)
        fun deviceConnected(type:ConnectionType, device: BluetoothDevice)
        fun deviceDisconnected(type:ConnectionType, device: BluetoothDevice)
        fun receivedData( data:ByteArray, isPush:Boolean )
        fun deviceUnpaired(type:ConnectionType, device: BluetoothDevice)
        fun deviceConnectionTimeout()
    }

    var delegate: BluetoothChannel? = null
    var context: Context? = null
    var activity: Activity? = null
    var bPipe: BluePipe? = null
    var readPipe: InputStream? = null
    var writePipe: OutputStream? = null
    /**
     * Outgoing frame prefix; addHeader overwrites index 5 of each frame with the total frame
     * length.
     */
    var header:ByteArray = byteArrayOf(0xFF.toByte(),0x5A,0x00,0x00,0x00,0x00)
    var pushHeader: ByteArray = byteArrayOf(0xFF.toByte(),0xA5.toByte(),0x00,0x00,0x00,0x00)

    var blCtr: BluePipe? = null

    var blueSocket: BluetoothSocket? = null
    var blueDevice: BluetoothDevice? = null

    /**
     * The delegate is stored before the pipe is created and started, so callbacks raised during
     * start already find a channel.
     */
    fun initialize( context: Context, activity: Activity, delegate: BluetoothChannel) {
        Log(
            "w",
            "--",
            "=== Initializing Bluetooth Controller ===")

        this.context = context
        this.activity = activity
        this.delegate = delegate
        BluetoothAdapter.getDefaultAdapter()
        bPipe = BluePipe(this.activity!!, this, state.debug)
        val list = bPipe!!.start()
        delegate.deviceList(list)
    }

    /**
     * References are cleared before stop, so callbacks raised while stopping hit a null delegate
     * and are dropped.
     */
    fun deinit () {
        this.context = null
        this.activity = null
        this.delegate = null
        bPipe!!.stop()
    }

    fun connectDevice( device: String, scan: Boolean)  : Status{
      return bPipe!!.connectDevice( device, scan)
    }

    /**
     * Works on the raw, unframed buffer; buffers shorter than five bytes throw an index exception.
     */
    fun isResetting( buffer: ByteArray) : Boolean {
         return ( ( buffer[4] == AV35xxBtldrCommands["Reset"]) && (  buffer[2] == Action.DirectSet.act ) )
    }

    fun send(buffer: ByteArray) : Boolean{
        Log(
            "w",
            "BLU Ctrl: ",
            "Sending command down Bluetooth pipe")

        // The test runs before addHeader, which shifts every byte six places to the right.
        if ( isResetting ( buffer )) {

            Log(
                "w",
                "Ble Ctrl: ",
                "...Resetting...")

            bPipe!!.closeReadPipe()
        }

        return bPipe!!.write( addHeader( buffer ))
    }

    fun discoverDevices() {
        Log(
            "w",
            "--",
            "=== Discover Bluetooth devices ===")
    }

    fun connectDevice() {
        Log(
            "w",
            "--",
            "=== Connect Bluetooth Device ===")
    }

    /**
     * readPipe is set only in bluetoothDeviceConnected; a read returning -1 at end of stream
     * yields an empty array through maxOf.
     */
    @Throws(IOException::class)
    fun receive(): ByteArray {
        var data = ByteArray(0)
        if (readPipe != null) {
            // Reads what has arrived, at most 256 bytes; an empty array comes back when no read pipe has been set.
            val buffer = ByteArray(256)
            data = buffer.copyOf(maxOf(readPipe!!.read(buffer), 0))
        }
        return data
    }

    /**
     * For a 3-byte payload, header plus payload is 9 bytes, so index 5 becomes 10: the length
     * after the checksum is added. The checksum over those 9 bytes is then appended, giving 10
     * bytes. Lengths above 255 keep only the low eight bits.
     */
    fun addHeader(buffer: ByteArray) : ByteArray {
        var data = header + buffer
        data[5] = (data.size + 1).toByte()
        return (data + checksum( data, 0, data.size))
    }

    /**
     * Drops the six header bytes and the final checksum byte without checking the checksum. A
     * 10-byte frame yields 3 bytes, a 7-byte frame yields an empty array, and anything shorter
     * throws.
     */
    fun stripHeader( buffer:ByteArray):ByteArray {
        return buffer.copyOfRange(6, buffer.size - 1)
    }

    /**
     * Hands input to the channel unframed and flagged as not a push.
     */
    fun loopback(inp:ByteArray) {
        delegate?.receivedData( inp, false )
    }


    fun bluetoothAdapterChangedState(bluetooth: BluePipe, currentState: Int, previousState: Int) {
        Log(
            "w",
            "BLCtr: ",
            "bluetoothAdapterChangedState")
    }

    /**
     * Records the device, then connects only for one fixed address, going through blCtr rather
     * than bPipe; nothing happens while blCtr is null.
     */
    fun bluetoothDeviceBondStateChanged(bluetooth: BluePipe, device: BluetoothDevice, currentState: Int, previousState: Int) {
        Log(
            "w",
            "BLCtr: ",
            "bluetoothDeviceBondStateChanged - " + device.address)

        blueDevice = device
        // Engage with my device

        if (device.address == "02:00:00:00:00:01") {
            try {
                Log(
                    "w",
                    "BlCtr: ",
                    "Connect to Blutooth My device: " + device.address)
                blCtr?.connectDevice(device.address, false)
            } catch (e: IOException) {
                Log(
                    "w",
                    "BLCtr: ",
                    " connect() failed: " + device + e.localizedMessage)
            }
        }
    }

    fun bluetoothDeviceDiscovered(bluetooth: BluePipe, device: BluetoothDevice) {

    }

    /**
     * The push check needs the raw header, so it runs before stripHeader removes it.
     */
    override fun bluetoothDataReceived(buffer: ByteArray) {
        Log(
            "w",
            "<-- ",
            "Received\n" + Debug.hexify( buffer ))

        val isPush = isPushNotification( buffer )

        if ( isPush) {
            Log(
                "w",
                "<-- PUSH NOTIFICATION ",
                "Received")
        }
        delegate?.receivedData( stripHeader(buffer), isPush )
    }

    /**
     * Only the first four bytes are compared, so the length byte has no effect. Buffers under four
     * bytes make arraycopy throw.
     */
    fun isPushNotification( buffer:ByteArray): Boolean {
        var pushHead = byteArrayOf(0xFF.toByte(),0xA5.toByte(),0x00,0x00)
        var head = ByteArray(4)
        System.arraycopy( buffer, 0, head, 0, 4)
        return head.contentEquals(pushHead)
    }


    /**
     * Sums signed bytes over [from, to) and returns the negated sum as a byte, so all frame bytes
     * plus the checksum total 0 modulo 256. Example: FF 5A 00 00 00 0A sums to -1+90+10 = 99,
     * giving 0x9D, and 99+157 = 256. An empty range gives 0.
     */
    fun checksum(data: ByteArray, from:Int, to:Int) : Byte{
        var sum = 0
        var index = from
        while (index < to) {
            sum += data[index]
            index++
        }
        return (-sum).toByte()
    }

    /**
     * Keeps the socket streams so receive can read from readPipe, then notifies the channel.
     */
    fun bluetoothDeviceConnected(bluetooth: BluePipe, device: BluetoothDevice, socket: BluetoothSocket) {

        Log(
            "w",
            "BLCtr: ",
            "bluetoothDeviceConnected: " + device.address)

        readPipe = socket.inputStream
        writePipe = socket.outputStream

        delegate?.deviceConnected( ConnectionType.Bluetooth, device )
    }

    fun bluetoothDeviceDisconnected(bluetooth: BluePipe, device: BluetoothDevice) {
        Log(
            "w",
            "BLCtr: ",
            "bluetoothDeviceDisconnected")
        delegate?.deviceDisconnected( ConnectionType.Bluetooth, device )
    }

    /**
     * Unlike bluetoothDeviceConnected, this callback leaves readPipe and writePipe unchanged.
     */
    override fun deviceConnected(bluetooth: BluePipe, device: BluetoothDevice) {
        Log(
            "w",
            "BLCtr: ",
            "bluetoothDeviceConnected: " + device.address)
        delegate?.deviceConnected( ConnectionType.Bluetooth, device )
    }

    override fun deviceArrived(bluetooth: BluePipe, device: BluetoothDevice) {
        Log(
            "w",
            "BLCtr: ",
            "bluetoothDeviceArrived: " + device)

        delegate?.deviceArrived(ConnectionType.Bluetooth, device)
    }

    override fun deviceVanished(bluetooth: BluePipe, device: BluetoothDevice) {
        Log(
            "w",
            "BLCtr: ",
            "bluetoothDeviceVanished: " + device)
        delegate?.deviceVanished( ConnectionType.Bluetooth, device)
    }

    override fun deviceUnpaired(bluetooth: BluePipe, device: BluetoothDevice) {
        Log(
            "w",
            "BLCtr: ",
            "bluetoothDeviceArrived: " + device)
        delegate?.deviceUnpaired(ConnectionType.Bluetooth, device)
    }

    override fun deviceDisconnected(bluetooth: BluePipe, device: BluetoothDevice) {
        Log(
            "w",
            "BLCtr: ",
            "bluetoothDeviceDisconnected")
        delegate?.deviceDisconnected( ConnectionType.Bluetooth, device )
    }

    override fun deviceConnectionTimeout() {
        delegate?.deviceConnectionTimeout()
    }

    /**
     * Only logs; the channel receives no notice of the failure.
     */
    fun bluetoothDeviceFailedToConnect(bluetooth: BluePipe, device: BluetoothDevice, exception: Exception) {
        Log(
            "w",
            "BLCtr: ",
            "bluetoothDeviceFailedToConnect")
    }
}
