/*
 * Exercises SessionManager's firmware flash sequence, its task-queue lock and sending by command
 * name, over a Bluetooth session whose pipe only records commands. start builds a fresh manager
 * before each test and stop deinitialises it. Tests call reply to answer the newest entry of sent,
 * and that answer is what moves the session on to its next command. Assertions read sent, statuses
 * and responses to see which commands went out, in what order, and what the delegate was told.
 */
package com.zentanex.audiomanager

import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The SDK's session over Bluetooth, with a pipe that keeps what is sent; the test answers each command. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SdkCoreTest {

    /**
     * Status events from the delegate, added under the list's own lock.
     */
    private val statuses = ArrayList<StatusEvent>()
    /**
     * One command name per receivedResponse; compared with sent to tell how many answers are still
     * owed.
     */
    private val responses = ArrayList<String>()
    /**
     * Each written command without its 6-byte frame header and trailing checksum, so index 0 is
     * the command's byte 0.
     */
    private val sent = ArrayList<ByteArray>()
    private lateinit var manager: audioManager
    private lateinit var session: SessionManager
    private lateinit var controller: BluetoothController

    private inner class AppSide : audioManager.AudioDeviceDelegate {
        override fun receivedAdminEvent(event: AdminEvent, value: Any?) {}
        override fun receivedStatus(name: StatusEvent, value: Any) { synchronized(statuses) { statuses.add(name) } }
        override fun receivedResponse(command: String, values: ArrayList<responseResult>, status: Status) { responses.add(command) }
        override fun receivedPushNotification(action: Action, command: String, values: ArrayList<responseResult>, status: Status) {}
    }

    @Before
    fun start() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        manager = audioManager()
        manager.set(Transport.Bluetooth)
        manager.initManager(appContext = activity.applicationContext, activity = activity, delegate = AppSide())
        session = manager.audioEngine.sessionMgr
        controller = session.bluetoothController
        // copyOfRange(6, size - 1) drops the transport header and the checksum, so reply and pid
        // can index command bytes directly.
        controller.bPipe = object : BluePipe(activity, controller, false) {
            override fun write(command: ByteArray): Boolean { sent.add(command.copyOfRange(6, command.size - 1)); return true }
        }
    }

    /**
     * Runs after every test, including failed ones, so no manager outlives its test.
     */
    @After
    fun stop() = manager.deinitManager()

    /** The headset's answer to the last command sent: its header with [result] in byte 3, then [data]. */
    private fun reply(result: Int, data: ByteArray = ByteArray(0)) {
        // 19 + data.size counts 6 header bytes, the 12-byte echoed command header and the
        // checksum; copyOf(12) takes that header from the last command sent.
        val frame = byteArrayOf(0xFF.toByte(), 0x5A, 0, 0, 0, (19 + data.size).toByte()) +
            sent.last().copyOf(12).also { it[3] = result.toByte() } + data
        // The negated sum is the checksum that makes the frame's bytes total 0 mod 256.
        controller.bluetoothDataReceived(frame + (-frame.sum()).toByte())
    }

    /**
     * Buffered commands (bit 0x80 of byte 2) carry their pid in byte 7 and direct ones in byte 4,
     * so the erase 0x76 is read from byte 4 and the write 0x77 from byte 7.
     */
    private fun pid(cmd: ByteArray) = cmd[if (cmd[2].toInt() and 0x80 != 0) 7 else 4].toInt() and 0xFF

    /** Sets up the erase and write of [image] and starts them. */
    private fun startFlash(image: ByteArray, written: () -> Unit = {}) {
        val metadata = ImageMetadata(0, 0x40000, ImageType.Firmware).also { it.image = image }
        // Only the third callback is observed; its call is taken to mean the image has been
        // written.
        session.setup(metadata, { _, _ -> }, { _, _ -> written() })
        session.sendFlashUpdate { _, _ -> }
        // After executeTaskBuffer the erase is already in sent, which the first reply relies on.
        session.executeTaskBuffer()
    }

    @Test
    fun flashUpdateWritesAShortLastChunkAndAbortsOnFailure() {
        val image = ByteArray(300) { it.toByte() }
        var written = false
        startFlash(image) { written = true }
        // Each reply answers the newest command. The loop stops once written is set, and six is
        // more than the four commands expected.
        repeat(6) { if (!written) reply(0) }
        // an erase, then three writes of 128 bytes: the last one the image's last 44 bytes and zeros
        assertEquals(listOf(0x76, 0x77, 0x77, 0x77), sent.map { pid(it) })
        // 300 bytes split into 0..127, 128..255 and 256..299. The last write carries those 44
        // bytes padded with 84 zeros to 128, with its payload after the 12-byte header.
        assertArrayEquals(image.copyOfRange(256, 300) + ByteArray(84), sent.last().copyOfRange(12, 140))

        // a write that fails again on its retry ends the update with an error
        sent.clear()
        startFlash(image)
        // Answers 0 only while the erase is the sole command sent, then 1 to the write and 1 to
        // its retry: three replies, two failures in a row.
        repeat(3) { reply(if (sent.size == 1) 0 else 1) }
        assertEquals(listOf(0x76, 0x77, 0x77), sent.map { pid(it) })
        assertTrue(statuses.contains(StatusEvent.ImageUpdateError))
    }

    @Test
    fun failedFlashEraseEndsTheUpdateBeforeAnyWrite() {
        startFlash(ByteArray(300))
        repeat(2) { reply(1) }
        // The erase goes out twice, the second time as its retry, and no write 0x77 follows.
        assertEquals(listOf(0x76, 0x76), sent.map { pid(it) })
        assertTrue(statuses.contains(StatusEvent.PrepImageError))
    }

    @Test
    fun disconnectEndsTheFlashProgressThread() {
        // The threads alive before the flash starts, so only a thread that startFlash creates is
        // counted.
        val before = Thread.getAllStackTraces().keys
        startFlash(ByteArray(300))
        val progress = Thread.getAllStackTraces().keys.filter { it !in before && it.javaClass.simpleName == "ProgressReportThread" }
        assertEquals(1, progress.size)
        // The remote device comes from the default adapter; the disconnect has to end the progress
        // thread within the 2-second join.
        session.deviceDisconnected(ConnectionType.Bluetooth, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"))
        progress.single().join(2000)
        // join returns after its timeout even if the thread runs on, so isAlive tells whether it
        // really ended.
        assertFalse(progress.single().isAlive)
    }

    @Test
    fun pausedCommandLeavesTheTaskQueueFree() {
        val other = SessionManager()
        // send runs on another thread and is joined. A lock it left held would belong to that
        // finished thread, and tryLock from the test thread would time out.
        thread { other.send(ByteArray(12), 0, true, false, { _, _ -> }, true) }.join()
        assertTrue(other.taskQ.tryLock(1, TimeUnit.SECONDS))
    }

    @Test
    fun sessionCommandsKeepTheirLayoutAndCheckTheirParameters() {
        // setupNullFlashCommit gets a copy, so nothing it writes can reach the bank's template
        // array.
        val commit = getCommandSet("AV35xxBtLdr")!!.getGenFormat("FlashCommit")!!.command
        val nullCommit = session.setupNullFlashCommit(commit.copyOf())
        assertEquals(commit.size, nullCommit.size)
        // Address 0 in bytes 4..6, id 0x79 at byte 7, parameter length 5 in bytes 8..11
        // little-endian, then five zero parameter bytes in 12..16.
        assertArrayEquals(byteArrayOf(0, 0, 0, 0x79, 5, 0, 0, 0, 0, 0, 0, 0, 0), nullCommit.copyOfRange(4, 17))

        // FlashCommit Set takes five bytes
        assertEquals(Status.InputError, session.send("FlashCommit", Action.Set, arrayOf<Any?>(1.toByte()), 0.toByte()) { _, _ -> })
        // InputError is returned before anything is written to the pipe.
        assertTrue(sent.isEmpty())
    }

    @Test
    fun commandsSentByNameGoOutOnceAndTheirAnswersCompleteThem() {
        // The two overloads, action first and name first; each must write exactly one command.
        manager.sendCommand(Action.Get, "FlashCommit", 0)
        manager.sendCommand("FlashCommit", Action.Get, arrayOf<Any?>(0))
        // Answers only while some sent command lacks a response, so the third pass does nothing
        // unless a command went out more than once.
        repeat(3) { if (responses.size < sent.size) reply(0) }
        assertEquals(2, sent.size)
        assertEquals(listOf("FlashCommit", "FlashCommit"), responses)

        // connectedAccessory is reached without an instance and outlives the test, so its fwTech
        // is saved here and restored in finally.
        val tech = connectedAccessory.fwTech
        try {
            connectedAccessory.fwTech = FWTech.Dual
            manager.audioEngine.internalCommands.defineDualFWCommands()
            manager.getFWInfo()
            // A success reply with empty data is enough for FWInfo to reach the delegate.
            reply(0, ByteArray(0))
            assertEquals("FWInfo", responses.last())
        } finally {
            connectedAccessory.fwTech = tech
        }
    }

    @Test
    fun conversionsReadWhatTheyAreGiven() {
        // A double turned into bytes and back keeps -2.5 exactly, hence the zero delta.
        assertEquals(-2.5, jutils.data2Double(jutils.double2ByteArray(-2.5)), 0.0)
        // parameter length 4 at bytes 8..11, the key from byte 16
        val cmd = ByteArray(16) + byteArrayOf(0x78, 0x56, 0x34, 0x12)
        // Bytes 8..11 hold length 4, and bytes 16..19, 78 56 34 12, read little-endian as
        // 0x12345678.
        cmd[8] = 4
        assertEquals(0x12345678, getKeyData(cmd))
        assertArrayEquals(arrayOf<Any?>(1, "two"), toAnyArray(arrayOf<Any>(1, "two")))
    }
}
