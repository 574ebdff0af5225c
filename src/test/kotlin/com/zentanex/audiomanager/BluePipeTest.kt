/*
 * Tests BluePipe against HeadsetStandIn inside a plain Application and Activity. Side records what
 * BluePipe reports through its delegate: the thread of the connect callback, each disconnected
 * device and each received chunk. broadcast() sends an intent and idles the main looper so
 * BluePipe's receivers run before the test continues. One test connects by scan and checks that
 * another device's disconnect is ignored. The other drops the link, checks that writes fail and
 * reconnects. @After stops the pipe.
 */
package com.zentanex.audiomanager

import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import com.obvidor.immerse.immerse.idleUntil
import com.obvidor.immerse.stubs.HeadsetStandIn
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The SDK's Bluetooth link to the headset stand-in: connect, commands and answers, a lost link. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BluePipeTest {

    /**
     * Callbacks can arrive off the test thread, so the fields are volatile or copy-on-write lists
     * that the test thread reads directly.
     */
    private class Side : BluePipe.BluePipeDelegate {
        @Volatile var connectedOn: Thread? = null
        val disconnected = CopyOnWriteArrayList<BluetoothDevice>()
        val received = CopyOnWriteArrayList<ByteArray>()
        override fun bluetoothDataReceived(data: ByteArray) { received += data }
        override fun deviceConnected(BluePipe: BluePipe, device: BluetoothDevice) { connectedOn = Thread.currentThread() }
        override fun deviceDisconnected(BluePipe: BluePipe, device: BluetoothDevice) { disconnected += device }
        override fun deviceArrived(manager: BluePipe, device: BluetoothDevice) {}
        override fun deviceVanished(BluePipe: BluePipe, device: BluetoothDevice) {}
        override fun deviceUnpaired(BluePipe: BluePipe, device: BluetoothDevice) {}
        override fun deviceConnectionTimeout() {}
    }

    private val headset = HeadsetStandIn()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val side = Side()
    /**
     * A new pipe is built for each test, since JUnit makes a new instance of the class per test
     * method.
     */
    private val pipe = BluePipe(activity, side, false)
    // a command of a module the headset does not have: answered all the same, with "not supported"
    private val frame = BluetoothController().addHeader(byteArrayOf(0, 0x7E, 4, 0, 0, 0, 0, 1, 0, 0, 0, 0))

    /**
     * Used only to fetch the device's RFCOMM socket in the second test, so its far end can be
     * closed.
     */
    private val spp = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    @After
    fun stop() = pipe.stop()

    private fun broadcast(intent: Intent) {
        activity.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun scanConnectsToTheFoundHeadsetOffTheMainThreadAndKeepsItWhenAnotherDeviceDisconnects() {
        pipe.start()
        // connectDevice succeeds here before the headset is found; the adapter-on and device-found
        // broadcasts that follow are what lead to the connection.
        assertEquals(Status.Success, pipe.connectDevice(HeadsetStandIn.ADDRESS, true))
        broadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        broadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, headset.device))
        idleUntil { side.connectedOn != null }
        // The connect callback must run off the main thread.
        assertNotEquals(Looper.getMainLooper().thread, side.connectedOn)

        val other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        broadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, other))
        // A disconnect from an unrelated address must not reach the delegate, and the link must
        // still carry a frame and bring back its answer.
        assertTrue(side.disconnected.isEmpty())
        assertTrue(pipe.write(frame))
        idleUntil { side.received.size == 1 }
    }

    @Test
    fun aDroppedLinkFailsWritesAndTheNextConnectOpensAFreshOne() {
        pipe.start()
        // Here no broadcasts are sent, yet the write that follows must succeed, so connectDevice
        // with false must reach the headset by itself.
        assertEquals(Status.Success, pipe.connectDevice(HeadsetStandIn.ADDRESS, false))
        val link = headset.device.createRfcommSocketToServiceRecord(spp) // Robolectric's socket: the one connected
        assertTrue(pipe.write(frame))
        idleUntil { side.received.size == 1 }

        headset.goAway()
        shadowOf(link).outputStreamSink.close() // the headset's end of the link
        // Once the far end is closed, write must report failure and the delegate must hear of the
        // disconnect.
        assertFalse(pipe.write(frame))
        idleUntil { side.disconnected.isNotEmpty() }

        headset.comeBack()
        // A second connectDevice on the same pipe must open a working link, shown by the received
        // count rising to 2.
        assertEquals(Status.Success, pipe.connectDevice(HeadsetStandIn.ADDRESS, false))
        assertTrue(pipe.write(frame))
        idleUntil { side.received.size == 2 }
    }
}
