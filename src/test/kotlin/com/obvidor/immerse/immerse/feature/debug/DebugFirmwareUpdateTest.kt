/*
 * Runs two firmware updates from the debug screen against StandIns built with "2.4.0": first from
 * the server into set 1, then from a folder into set 0. The folder path is read by reflection from
 * HeadsetManagerImpl's private firmwareFilesDirectoryPath field. The folder is then filled with
 * version 2.5.0 through FirmwareServer.writeFirmware. The second update is confirmed through the
 * version dialog. The bytes then written at the firmware entry's address are compared with the
 * image file.
 */
package com.obvidor.immerse.immerse.feature.debug

import android.app.AlertDialog
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.obvidor.immerse.immerse.R
import com.obvidor.immerse.immerse.StandIns
import com.obvidor.immerse.immerse.idleUntil
import com.obvidor.immerse.immerse.zentanex.headset.HeadsetManagerImpl
import com.obvidor.immerse.stubs.FirmwareServer
import com.obvidor.immerse.stubs.HeadsetFirmware
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DebugFirmwareUpdateTest {

    @Test
    fun debugScreenUpdatesFromTheServerAndThenFromTheFirmwareFolder() = StandIns("2.4.0").use {
        it.open(R.id.debugTxt)
        it.activity.findViewById<View>(R.id.updateBtn).performClick()
        // The service started by the update button is run here, and the wait that follows gets the
        // larger limit of 60.
        it.runFirmwareService()
        idleUntil(60) { it.headset.firmware.sets[1].getValue(2).version == HeadsetFirmware.version(2, 4, 0) }
        it.reconnect()

        // the app's debug firmware folder, filled with version 2.5.0
        val folder = HeadsetManagerImpl::class.java.getDeclaredField("firmwareFilesDirectoryPath")
            .apply { isAccessible = true }.get(it.headsetManager) as String
        FirmwareServer.writeFirmware(File(folder), "2.5.0")
        it.open(R.id.debugTxt)
        it.activity.findViewById<CheckBox>(R.id.isFromFolderCheckbox).isChecked = true
        it.activity.findViewById<View>(R.id.updateBtn).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText("2.5.0")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // The entry of set 0 is fetched before the update, and the wait reads this same object, so
        // its version and contents must change in place.
        val firmware = it.headset.firmware.sets[0].getValue(2)
        idleUntil(60) { it.headset.firmware.currentSet == 0 && firmware.version == HeadsetFirmware.version(2, 5, 0) }
        assertArrayEquals(File(folder, FirmwareServer.IMAGES.getValue("firmware")).readBytes(),
            it.headset.firmware.read(firmware.address, firmware.size))
        it.reconnect()
    }
}
