package com.obvidor.immerse.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.io.InterruptedIOException
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * Stand-in for the headset as a Bluetooth device (used by the tests and the start command; not app
 * code). Under Robolectric it makes the phone see a paired headset, named as the app looks for it
 * and connected on the headset and A2DP profiles, and it answers the RFCOMM socket that the SDK's
 * BluePipe opens: each frame the phone writes (FF 5A 00 00 00 length, command, checksum) gets one
 * frame back in reply, computed by [firmware]. The app, its SDK and its Bluetooth code run
 * unchanged against it, through Android's Bluetooth API only.
 *
 * Create it before the app starts: the headset is then on. [goAway] switches it off and [comeBack]
 * on again, as Android reports it: profile states, a BluetoothHeadset connection-state broadcast
 * and the RFCOMM link (closed, or a fresh one to connect to). On the firmware's Reset command it
 * restarts: off, and on again [REBOOT_MILLIS] later (both on the main looper).
 */
class HeadsetStandIn(private val context: Context = RuntimeEnvironment.getApplication()) {

    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val headsetProfile: BluetoothHeadset = Shadow.newInstanceOf(BluetoothHeadset::class.java)
    private val links = ArrayList<Link>()

    /** The name the app looks for: the app's DEVICE_NAME (HeadsetManagerImpl.kt), read from it. */
    val name: String = Class.forName("com.obvidor.immerse.immerse.zentanex.headset.HeadsetManagerImplKt")
        .getDeclaredField("DEVICE_NAME").apply { isAccessible = true }.get(null) as String

    val device: BluetoothDevice = adapter.getRemoteDevice(ADDRESS)

    val firmware = HeadsetFirmware(context.assets.open("commands.json").use { String(it.readBytes()) }, name)

    /** True while the headset is switched on. */
    @Volatile
    var present = false
        private set

    init {
        shadowOf(adapter).setEnabled(true)
        shadowOf(device).setName(name)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(device))
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headsetProfile)
        switchOn()
        firmware.onReset = {
            Handler(Looper.getMainLooper()).post { goAway() }
            Handler(Looper.getMainLooper()).postDelayed({ comeBack() }, REBOOT_MILLIS)
        }
    }

    /** Switched off: the profiles disconnect, the link drops and Android broadcasts the change. */
    @Synchronized
    fun goAway() {
        present = false
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_DISCONNECTED)
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_DISCONNECTED)
        shadowOf(headsetProfile).removeDevice(device)
        links.forEach { it.end() }
        links.clear()
        announce(BluetoothProfile.STATE_DISCONNECTED, BluetoothProfile.STATE_CONNECTED)
    }

    /** Switched on again: connected on both profiles, ready for a new link, and announced. */
    @Synchronized
    fun comeBack() {
        switchOn()
        announce(BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_DISCONNECTED)
    }

    private fun switchOn() {
        present = true
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED)
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED)
        shadowOf(headsetProfile).addConnectedDevice(device)
        listen()
    }

    /**
     * Makes the socket that the phone's next createRfcommSocketToServiceRecord returns (Robolectric
     * hands out one static socket until ShadowBluetoothDevice.reset()) and serves it.
     */
    @Synchronized
    private fun listen() {
        if (!present) return
        ShadowBluetoothDevice.reset()
        links += Link(device.createRfcommSocketToServiceRecord(SPP)).apply { start() }
    }

    private fun announce(state: Int, previous: Int) {
        context.sendBroadcast(Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
            .putExtra(BluetoothProfile.EXTRA_STATE, state)
            .putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, previous)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device))
    }

    /** One RFCOMM link: reads the phone's frames and writes one reply frame for each. */
    private inner class Link(private val socket: BluetoothSocket) : Thread("headset-link") {
        private val fromPhone = shadowOf(socket).outputStreamSink
        private val toPhone = shadowOf(socket).inputStreamFeeder

        @Volatile
        private var ended = false

        init {
            isDaemon = true
        }

        /** Drops the link: the socket closes and this thread, the phone's reads' writer, ends. */
        fun end() {
            ended = true
            socket.close()
            interrupt()
        }

        override fun run() {
            var pending = ByteArray(0)
            val chunk = ByteArray(512)
            var taken = false
            while (!ended) {
                val n = try {
                    fromPhone.read(chunk)
                } catch (e: InterruptedIOException) {
                    break
                } catch (e: IOException) {
                    // java.io.Piped*: "Write end dead" or "Pipe broken" once the phone's last writing
                    // thread has ended with nothing left to read; it writes again from another one
                    if (e.message == "Pipe closed") break
                    try {
                        sleep(10)
                    } catch (e: InterruptedException) {
                        break
                    }
                    continue
                }
                if (n < 0) break // the phone closed the link
                if (!taken) {
                    // the phone connected to this socket; the next connect needs a fresh one
                    taken = true
                    listen()
                }
                pending += chunk.copyOf(n)
                while (pending.size >= 6) {
                    if (pending[0] != 0xFF.toByte() || pending[1] != 0x5A.toByte() || (pending[5].toInt() and 0xFF) < 7) {
                        pending = pending.copyOfRange(1, pending.size)
                        continue
                    }
                    val length = pending[5].toInt() and 0xFF
                    if (pending.size < length) break
                    val frame = pending.copyOf(length)
                    pending = pending.copyOfRange(length, pending.size)
                    if (frame.sum() and 0xFF != 0) continue // bad checksum: dropped
                    val reply = firmware.answer(frame.copyOfRange(6, length - 1)) ?: continue
                    val out = byteArrayOf(0xFF.toByte(), 0x5A, 0, 0, 0, (reply.size + 7).toByte()) + reply
                    try {
                        toPhone.write(out + (-out.sum()).toByte())
                        toPhone.flush()
                    } catch (e: IOException) {
                        ended = true
                        break
                    }
                }
            }
        }
    }

    companion object {
        const val ADDRESS = "A0:B1:C2:D3:E4:F5"
        const val REBOOT_MILLIS = 3000L
        private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
