/*
 * Drives AppActivity under Robolectric with no headset connected, and each test reads navigation
 * or view state afterwards. start() builds the activity through its whole lifecycle and drains the
 * main looper. One test checks the first destination. One walks the toolbar panel entries while a
 * destination listener records every screen reached. One uses a background coroutine to hold the
 * Koin headset manager in its updating state, then checks that the panel is refused.
 */
package com.obvidor.immerse.immerse.feature.app

import android.os.Looper
import android.view.View
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.navigation.findNavController
import com.obvidor.immerse.immerse.R
import com.obvidor.immerse.immerse.zentanex.headset.HeadsetManager
import com.obvidor.immerse.immerse.zentanex.headset.HeadsetManagerImpl
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppActivityTest {

    private fun start(): AppActivity {
        val activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        // Idling the main looper runs posted work such as navigation, so currentDestination shows
        // the first screen before the test reads it.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun startsOnTheNoConnectionScreenWithoutHeadset() {
        val activity = start()
        assertEquals(
            R.id.noBlConnectFragment,
            activity.findNavController(R.id.navHostContainer).currentDestination?.id
        )
    }

    @Test
    fun eachPanelEntryOpensItsScreen() {
        val activity = start()
        val visited = mutableListOf<Int>()
        activity.findNavController(R.id.navHostContainer)
            .addOnDestinationChangedListener { _, destination, _ -> visited += destination.id }
        listOf(
            R.id.controlsTxt to R.id.controlFragment,
            R.id.equalizerTxt to R.id.equalizerFragment,
            R.id.settingTxt to R.id.settingFragment,
            R.id.debugTxt to R.id.debugFragment
        ).forEach { (entry, screen) ->
            activity.findViewById<View>(R.id.toolbarBtn).performClick()
            // Each round opens the panel with the toolbar button before tapping the entry, then
            // idles so the navigation takes place before the check.
            activity.findViewById<View>(entry).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("screen $screen not opened", screen in visited)
        }
    }

    @Test
    fun panelIsRefusedDuringFirmwareUpdate() {
        val activity = start()
        val headsetManager = GlobalContext.get().get<HeadsetManager>() as HeadsetManagerImpl
        val update = GlobalScope.launch { headsetManager.emulateFirmware() }
        // Busy-waits until the coroutine has set isUpdating, so the toolbar click cannot run
        // before the update has begun.
        while (!headsetManager.isUpdating) Thread.sleep(10)

        activity.findViewById<View>(R.id.toolbarBtn).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Stay on the screen during the update, please.", ShadowToast.getTextOfLatestToast())
        // The motion layout must still be in its hide state, showing that the panel was not
        // brought in.
        assertEquals(R.id.hide, activity.findViewById<MotionLayout>(R.id.navigationMotion).currentState)
        // Cancels the coroutine started for the emulated update once the checks are done.
        update.cancel()
    }
}
