/*
 * Drives audioManager's Bluetooth command path without a device. Commands defined in the JSON
 * below are sent by name, the frame the pipe would write is captured, and replies built by hand
 * are fed back through bluetoothDataReceived to reach the callback or the delegate. Each test
 * builds its own manager and calls deinitManager in finally, so a failed assertion still tears it
 * down. One test checks how losing the headset is reported, and the last checks
 * BluetoothController.receive on its own.
 */
package com.zentanex.audiomanager

import android.app.Activity
import android.app.Application
import android.os.Looper
import com.obvidor.immerse.stubs.HeadsetStandIn
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BluetoothCommandTest {

    // an id that assets/commands.json does not use: the command banks are static and outlive this test
    private val json = """
        { "ModuleId": "43",
          "ALL_COMMANDS": { "COMMAND_LIST": [
            { "CmdName": "EqPreset", "buffered": true, "id": "0310",
              "setFormat": { "input": [{"Type":"UInt32"}],
                             "output": [{"Name":"Preset","Type":"UInt32"}, {"Name":"Enabled","Type":"Bool"}] } },
            { "CmdName": "HighA", "buffered": true, "id": "0390",
              "getFormat": { "input": [], "output": [{"Name":"Level","Type":"UInt16"}] } },
            { "CmdName": "HighB", "buffered": true, "id": "0490",
              "getFormat": { "input": [], "output": [{"Name":"Level","Type":"UInt16"}] } }
          ] } }
    """

    /**
     * Records only admin events, the one thing the link-loss test inspects; statuses, responses
     * and pushes are dropped.
     */
    private class AppSide : audioManager.AudioDeviceDelegate {
        val events = ArrayList<AdminEvent>()
        override fun receivedAdminEvent(event: AdminEvent, value: Any?) { events += event }
        override fun receivedStatus(name: StatusEvent, value: Any) {}
        override fun receivedResponse(command: String, values: ArrayList<responseResult>, status: Status) {}
        override fun receivedPushNotification(action: Action, command: String, values: ArrayList<responseResult>, status: Status) {}
    }

    @Test
    fun namedCommandGoesOutAsFrameAndReplyComesBackAsResults() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = audioManager()
        manager.set(Transport.Bluetooth)
        manager.initManager(appContext = activity.applicationContext, activity = activity, delegate = AppSide(),
            commandDefinitions = json.toByteArray())
        val controller = manager.audioEngine.sessionMgr.bluetoothController
        val sent = ArrayList<ByteArray>()
        // The replacement pipe's write keeps each outgoing frame and reports success instead of
        // reaching a device.
        controller.bPipe = object : BluePipe(activity, controller, false) {
            override fun write(command: ByteArray): Boolean { sent.add(command); return true }
        }
        var answer: Triple<String, ArrayList<responseResult>, Status>? = null
        try {
            manager.sendCommand(command = Action.Set, commandParams = *arrayOf<Any?>("EqPreset", 7),
                callback = { name, values, status -> answer = Triple(name, values, status) })

            val frame = sent.single()
            // The bare command: module 0x43 in byte 1, 0x82 in byte 2 (buffered bit 0x80 with
            // action 2 for Set), group 3 and pid 0x10 from id 0310, then length 4 and the UInt32
            // 7, both little-endian.
            val cmd = byteArrayOf(0, 0x43, 0x82.toByte(), 0, 0, 0, 3, 0x10, 4, 0, 0, 0, 7, 0, 0, 0)
            // Byte 5 counts the whole frame: 6 header bytes + 16 command bytes + 1 checksum = 23.
            // Only the first 22 bytes are compared here; the checksum is checked on the next line.
            assertArrayEquals(byteArrayOf(0xFF.toByte(), 0x5A, 0, 0, 0, 23) + cmd, frame.copyOfRange(0, 22))
            // The checksum byte makes all of the frame's bytes sum to 0 modulo 256.
            assertEquals(0, frame.sum() and 0xFF)

            // the headset echoes the header with result 0 and appends Preset (u32 LE) and Enabled
            val reply = byteArrayOf(0xFF.toByte(), 0x5A, 0, 0, 0, 24) + cmd.copyOfRange(0, 12) + byteArrayOf(7, 0, 0, 0, 1)
            // Negating the sum gives the checksum that brings the reply's total to 0 mod 256; its
            // length byte 24 is 6 + 12 + 5 data bytes + 1.
            controller.bluetoothDataReceived(reply + (-reply.sum()).toByte())

            assertEquals("EqPreset", answer!!.first)
            assertEquals(Status.Success, answer!!.third)
            assertEquals(listOf(responseResult("Preset", 7), responseResult("Enabled", true)), answer!!.second)

            // the header of the last frame sent, answered with [result] and [data]
            fun answerLast(result: Int, data: ByteArray) {
                // 19 is the 6 header bytes, the 12-byte command header and the checksum. Bytes
                // 6..18 of the last sent frame are that header, so the reply names the same
                // module, group and pid.
                val back = byteArrayOf(0xFF.toByte(), 0x5A, 0, 0, 0, (19 + data.size).toByte()) +
                    sent.last().copyOfRange(6, 18).also { it[3] = result.toByte() } + data
                controller.bluetoothDataReceived(back + (-back.sum()).toByte())
            }
            // an id of 0x80 or more keeps its group apart from HighB's, and a UInt16 of 0x0180 its high byte
            manager.sendCommand(command = Action.Get, commandParams = *arrayOf<Any?>("HighA"),
                callback = { name, values, status -> answer = Triple(name, values, status) })
            // 0x80, 0x01 little-endian is 0x0180. HighB has the same pid 0x90 and differs only by
            // group 4 against 3, yet the answer must still reach HighA's callback.
            answerLast(0, byteArrayOf(0x80.toByte(), 0x01))
            assertEquals(Triple("HighA", arrayListOf(responseResult("Level", 0x0180.toShort())), Status.Success), answer)

            // a result of 3 (not found) is a failure
            manager.sendCommand(command = Action.Set, commandParams = *arrayOf<Any?>("EqPreset", 8),
                callback = { name, values, status -> answer = Triple(name, values, status) })
            // Result 3 sits in byte 3 with no data; the callback still fires, with Status.Failed.
            answerLast(3, ByteArray(0))
            assertEquals(Status.Failed, answer!!.third)
        } finally {
            manager.deinitManager()
        }
    }

    @Test
    fun aHeadsetSwitchedOffIsReportedVanishedNotUnpaired() {
        val headset = HeadsetStandIn()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = audioManager()
        val app = AppSide()
        manager.set(Transport.Bluetooth)
        manager.initManager(appContext = activity.applicationContext, activity = activity, delegate = app,
            commandDefinitions = json.toByteArray())
        try {
            headset.goAway()
            // Runs the tasks queued on the main looper, so that any event posted there after
            // goAway reaches AppSide before the assertions.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(AdminEvent.AccessoryVanished in app.events)
            assertFalse(AdminEvent.AccessoryUnpaired in app.events)
        } finally {
            manager.deinitManager()
        }
    }

    @Test
    fun receiveReturnsWhatHasArrivedWhileTheLinkStaysOpen() {
        val headsetSide = PipedOutputStream()
        // The controller reads from readPipe, which is connected here to headsetSide; the test
        // writes to that stream and never closes it.
        val controller = BluetoothController().apply { readPipe = PipedInputStream(headsetSide) }
        // Written before receive starts, so three bytes are already waiting.
        headsetSide.write(byteArrayOf(1, 2, 3))
        val received = FutureTask { controller.receive() }
        // A daemon thread, so a receive that stays blocked cannot keep the JVM alive.
        Thread(received).apply { isDaemon = true }.start()
        // headsetSide stays open, so a read that waited for end of stream would block, and get
        // would throw after 5 seconds; receive has to return the three bytes already there.
        assertArrayEquals(byteArrayOf(1, 2, 3), received.get(5, TimeUnit.SECONDS))
    }
}
