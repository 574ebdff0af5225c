/*
 * Exercises the debug screen end to end: a typed command, every preset row in the recycler, the
 * status and log report buttons, the phone battery readout and the bundle version commit dialog.
 * send() picks the spinner action, fills the command and first argument fields and clicks send.
 * click() and log() are shorthands for a view click and the log text. Polling is switched off
 * first and the log is cleared, so later checks see only what this screen sends. That includes the
 * final count of BatteryLevel Get lines.
 */
package com.obvidor.immerse.immerse.feature.debug

import android.app.AlertDialog
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvidor.immerse.immerse.R
import com.obvidor.immerse.immerse.StandIns
import com.obvidor.immerse.immerse.idleUntil
import com.obvidor.immerse.immerse.text
import com.obvidor.immerse.stubs.HeadsetFirmware
import com.zentanex.audiomanager.Action
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CommandDebugTest {

    @Test
    fun commandsAndPresetsAreSentAndLoggedAndEachToolWorks() = StandIns().use { apps ->
        val (activity, headset) = apps.activity to apps.headset
        apps.open(R.id.debugTxt)
        fun click(id: Int) = activity.findViewById<View>(id).performClick()
        fun log() = activity.text(R.id.logTxt)
        val spinner = activity.findViewById<Spinner>(R.id.commandSpn)
        fun send(action: Action, command: String, arg1: String = "") {
            // The spinner position is looked up from the adapter's index of the action, so the
            // order of actions in the adapter does not matter here.
            spinner.setSelection((spinner.adapter as ArrayAdapter<Action>).getPosition(action))
            activity.findViewById<TextView>(R.id.commandEdt).text = command
            activity.findViewById<TextView>(R.id.arg1Edt).text = arg1
            click(R.id.sendBtn)
        }

        // a typed command; polling stopped before, and the log cleared after it: from here on only
        // what this screen sends is logged
        click(R.id.offControlInfo)
        // The argument "33i" must arrive as 33 in the headset's GameChatLevel values, so the wait
        // checks both the stored value and the logged success line.
        send(Action.Set, "GameChatLevel", "33i")
        idleUntil { headset.firmware.values("GameChatLevel") == listOf(33) && log().contains("GameChatLevel, 33 Set Success") }
        click(R.id.clearBtn)
        idleUntil { !log().contains("GameChatLevel") }

        // each preset fills in the form; sent, its answer is logged
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler)
        // Rows are walked by adapter position; scrolling first makes the recycler bind the row so
        // its view holder can be found.
        for (i in 0 until recycler.adapter!!.itemCount) {
            recycler.scrollToPosition(i)
            idleUntil { recycler.findViewHolderForAdapterPosition(i) != null }
            val row = recycler.findViewHolderForAdapterPosition(i)!!.itemView
            val name = row.findViewById<TextView>(R.id.commandTxt).text.toString()
            for ((button, action) in listOf(R.id.getBtn to Action.Get, R.id.setBtn to Action.Set)) {
                // A preset row may hide its get or set button; hidden ones are skipped. Each
                // visible one is clicked, checked to have filled the form with the row's name and
                // action, and then sent.
                if (row.findViewById<View>(button).visibility != View.VISIBLE) continue
                row.findViewById<View>(button).performClick()
                idleUntil { activity.text(R.id.commandEdt) == name && spinner.selectedItem == action }
                click(R.id.sendBtn)
                // Matches the row name, any number of comma-separated arguments, the action and
                // Success, as in "GameChatLevel, 33 Set Success"; lines are trimmed before
                // matching.
                val answer = Regex("$name(, \\S+)* $action Success.*")
                idleUntil { log().lines().any { answer.matches(it.trim()) } }
            }
        }

        click(R.id.statusBtn)
        idleUntil { log().contains("firmwareRev: 2.3.1") && log().contains("currentAppSet = 0") }

        click(R.id.logReport)
        // single() requires exactly one file under the external files directory whose name starts
        // with "Log Report "; none or two fail the test.
        val report = activity.getExternalFilesDir(null)!!.walk().single { it.name.startsWith("Log Report ") }
        assertTrue(report.readText().contains("firmwareRev: 2.3.1"))

        // The phone battery is set to 64 so the toast from the battery_level button can be matched
        // exactly.
        apps.phoneBattery(64)
        click(R.id.battery_level)
        idleUntil { ShadowToast.getTextOfLatestToast() == "64" }

        click(R.id.commitVersionBtn)
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText("2.4.0")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The text "2.4.0" typed into the dialog must reach the headset as its committed bundle
        // version, compared through HeadsetFirmware.version.
        idleUntil { headset.firmware.committedBundleVersion == HeadsetFirmware.version(2, 4, 0) }

        assertEquals(1, log().lines().count { it.trim().startsWith("BatteryLevel Get") }) // the preset's: polling is off
    }
}
