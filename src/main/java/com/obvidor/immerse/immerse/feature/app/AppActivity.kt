/*
 * Hosts the navigation graph, a slide-out navigation panel, three background-image buttons and a
 * battery indicator. Panel entries call navigate(), which moves to a destination only if it is not
 * already current and then toggles the panel. While the view model reports a firmware update, the
 * graph starts on settings and the toolbar toggle will not open the panel. Each background button
 * maps to a png name; a tap applies that image, or opens an image picker if applying throws, and a
 * long press removes it. A battery receiver lives from onCreate to onDestroy, a firmware-service
 * local receiver from onResume to onPause, and the headset manager from onStart to onStop.
 */
package com.obvidor.immerse.immerse.feature.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.BatteryManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavDirections
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment

import com.obvidor.immerse.immerse.NavGraphDirections
import com.obvidor.immerse.immerse.R
import com.obvidor.immerse.immerse.custom.UpdateBackgroundButton
import com.obvidor.immerse.immerse.feature.settings.SettingsFragment
import com.obvidor.immerse.immerse.utils.forEachFragment
import com.obvidor.immerse.immerse.zentanex.firmware.FirmwareService
import com.obvidor.immerse.immerse.utils.toast

import org.koin.androidx.fragment.android.setupKoinFragmentFactory
import org.koin.androidx.viewmodel.ext.android.viewModel

import timber.log.Timber

class AppActivity : AppCompatActivity() {

    private val viewModel: AppViewModel by viewModel()

    /**
     * The toggle's checked state records whether the panel is shown; setNavigationShowed keeps it
     * in step with the MotionLayout transition.
     */
    private fun isNavigationShowed(): Boolean = findViewById<ToggleButton>(R.id.toolbarBtn).isChecked

    private fun setNavigationShowed(value: Boolean) {
        findViewById<ToggleButton>(R.id.toolbarBtn).isChecked = value

        if (value) {
            findViewById<MotionLayout>(R.id.navigationMotion).transitionToEnd()
        } else {
            findViewById<MotionLayout>(R.id.navigationMotion).transitionToStart()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before super.onCreate, which can recreate fragments from saved state, and
        // those need the Koin fragment factory already installed.
        setupKoinFragmentFactory()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app)

        // The view model receives this activity's lifecycle events.
        lifecycle.addObserver(viewModel)

        // Re-inflates the graph with settings as the start destination, so an update in progress
        // keeps the user on that screen.
        if (viewModel.isFirmwareUpdating()) {
            applySettingScreen()
        }

        findViewById<ToggleButton>(R.id.toolbarBtn).setOnClickListener {
            if (!viewModel.isFirmwareUpdating()) {
                toggleNavigation()
            } else {
                toast("Stay on the screen during the update, please.")
            }
        }

        // Tapping the area behind the panel toggles it as well.
        findViewById<View>(R.id.navigationBackground).setOnClickListener {
            toggleNavigation()
        }

        findViewById<TextView>(R.id.controlsTxt).setOnClickListener {
            val directions = NavGraphDirections.toControlFragment()
            navigate(directions, R.id.controlFragment)
        }

        findViewById<TextView>(R.id.equalizerTxt).setOnClickListener {
            val directions = NavGraphDirections.toEqualizerFragment()
            navigate(directions, R.id.equalizerFragment)
        }

        findViewById<TextView>(R.id.settingTxt).setOnClickListener {
            val directions = NavGraphDirections.toSettingFragment()
            navigate(directions, R.id.settingFragment)
        }

        findViewById<TextView>(R.id.debugTxt).setOnClickListener(DebugClickListener(this))

        // Each button gets its own png name and its own bitmap LiveData, keyed by the button id.
        setup(
                findViewById(R.id.updateBackgroundBtnFirst),
                UpdateBackgroundBtnId.BUTTON_FIRST
        )

        setup(
                findViewById(R.id.updateBackgroundBtnSecond),
                UpdateBackgroundBtnId.BUTTON_SECOND
        )
        setup(
                findViewById(R.id.updateBackgroundBtnThird),
                UpdateBackgroundBtnId.BUTTON_THIRD
        )
        viewModel.ldScreenBitmap.observe(this@AppActivity, Observer { bitmap ->
            findViewById<ImageView>(R.id.backgroundImg).setImageBitmap(bitmap)
        })

        // Sticky battery broadcast, so the current level is delivered right away; unregistered in
        // onDestroy.
        registerReceiver(batteryInfoReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

        // A null value hides both the text and the icon. Otherwise a charge of 57 shows "57%", and
        // the icon is picked by the level category.
        viewModel.batteryLiveData.observe(this@AppActivity, Observer { battery ->
            if (battery != null) {
                findViewById<TextView>(R.id.batteryLevelIndicatorText).text = "${battery.batteryCharge}%"
                val img = when (battery.level) {
                    BatteryLevel.LOW -> R.drawable.ic_charged_low
                    BatteryLevel.MEDIUM -> R.drawable.ic_charged_medium
                    BatteryLevel.HIGH -> R.drawable.ic_charged_high
                }
                findViewById<ImageView>(R.id.headsetBatteryImg)
                        .setImageBitmap(getDrawable(img)!!.toBitmap(80, 80))
                findViewById<TextView>(R.id.batteryLevelIndicatorText).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.headsetBatteryImg).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.batteryLevelIndicatorText).visibility = View.GONE
                findViewById<ImageView>(R.id.headsetBatteryImg).visibility = View.GONE
            }
        })
    }

    private fun applySettingScreen() {
        // The cast assumes that navHostContainer holds a NavHostFragment.
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.navHostContainer) as NavHostFragment
        val inflater = navHostFragment.navController.navInflater
        val graph = inflater.inflate(R.xml.nav_graph)
        // The start destination is changed before setGraph, so the graph first opens on settings;
        // the activity's intent extras become its start arguments.
        graph.setStartDestination(R.id.settingFragment)

        navHostFragment.navController.setGraph(graph, intent.extras)
    }

    private val firmwareServiceMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // 400: connection to the headset was lost
            if (intent.getIntExtra(FirmwareService.EVENT_ID, -1) == FirmwareService.CONNECTION_WAS_LOST_ID) {
                Toast.makeText(
                        this@AppActivity,
                        getString(R.string.connection_lost_mess),
                        Toast.LENGTH_LONG
                ).show()
                // Every attached SettingsFragment is told the firmware work failed.
                this@AppActivity.forEachFragment {
                    if (it is SettingsFragment) it.onFailedFirmware()
                }
            }
        }
    }

    private val batteryInfoReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctxt: Context, intent: Intent) {
            // The raw EXTRA_LEVEL value is passed as is, or 0 when absent.
            viewModel.postBatteryLevel(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0))
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop, so the headset manager runs only while the activity is started.
        viewModel.startHeadsetManager(this)
    }

    override fun onResume() {
        super.onResume()
        // Paired with onPause, so lost-connection toasts and fragment callbacks happen only while
        // the activity is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(firmwareServiceMessageReceiver,
                IntentFilter(FirmwareService.FIRMWARE_SERVICE_MESSAGE)
        )
    }

    override fun onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(firmwareServiceMessageReceiver)
        super.onPause()
    }

    override fun onStop() {
        super.onStop()

        viewModel.stopHeadsetManager()
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(batteryInfoReceiver)
        super.onDestroy()
    }

    private fun setup(
            updateBackgroundBtn: UpdateBackgroundButton,
            buttonId: UpdateBackgroundBtnId
    ) {
        // The name comes from the button's resource entry name, e.g. updateBackgroundBtnFirst
        // gives "updateBackgroundBtnFirst.png".
        val backgroundImageName = "${updateBackgroundBtn.resources.getResourceEntryName(updateBackgroundBtn.id)}.png"
        viewModel.getBackgroundBitmapObserver(buttonId).observe(this@AppActivity,
                Observer { bitmap ->
                    updateBackgroundBtn.setBackground(bitmap)
                }
        )

        // Loads the button's current image right away; the result arrives through the observer
        // above.
        viewModel.updateButtonBackground(backgroundImageName, buttonId)
        updateBackgroundBtn.setOnClickListener { _ ->
            try {
                viewModel.updateAppBackground(backgroundImageName)
            }
            catch (e: Exception) {
                findImage(backgroundImageName, buttonId)
            }
        }

        updateBackgroundBtn.setOnLongClickListener {
            viewModel.removeAppBackground(backgroundImageName, buttonId)
            // Returning true consumes the long press, so the normal click does not also fire.
            true
        }
    }

    /**
     * The file name and button that the picked image is for, set when the picker is launched.
     */
    private var pickedImageTarget: Pair<String, UpdateBackgroundBtnId>? = null

    // Registered once, while the activity is created: AndroidX refuses a registration made after
    // the activity has started.
    private val resultLauncherSetFromUserStorage =
        registerForActivityResult(ActivityResultContracts.GetContent()
        ) { uri: Uri? ->
            try {
                // The target is set by findImage before launch. If it is null, or the picker
                // returns no uri (cancelled), the !! throws, the catch logs it and nothing
                // changes.
                val (backgroundImageName, buttonId) = pickedImageTarget!!
                // The file is saved first, so the button and app background refresh from the new
                // image.
                viewModel.saveBackground(uri!!, backgroundImageName)
                viewModel.updateButtonBackground(backgroundImageName, buttonId)
                viewModel.updateAppBackground(backgroundImageName)
            } catch (e: Exception) {
                Timber.e(e, "Can't receive image")
            }
        }

    private fun findImage(backgroundImageName: String, buttonId: UpdateBackgroundBtnId) {
        // Stored before launching, because the result callback receives only the uri.
        pickedImageTarget = backgroundImageName to buttonId
        resultLauncherSetFromUserStorage.launch("image/*")
    }

    internal fun navigate(navDirections: NavDirections, destinationId: Int) {
        val navController = findNavController(R.id.navHostContainer)
        // Avoids pushing a second copy of the current destination; the panel is toggled either
        // way.
        if (navController.currentDestination?.id != destinationId) {
            navController.navigate(navDirections)
        }
        toggleNavigation()
    }

    private fun toggleNavigation() {
        findViewById<MotionLayout>(R.id.navigationMotion).let {
            // At the hide state this opens the panel (checked, transitionToEnd); in any other
            // state it closes it.
            setNavigationShowed(it.currentState == R.id.hide)
        }
    }
}
