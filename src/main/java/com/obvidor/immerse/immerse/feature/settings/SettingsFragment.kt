/*
 * Shows the headset's current and available firmware versions, lets the user start a firmware
 * update and follow its progress, sets the headset's auto shut-down time and opens help. Each
 * widget is bound to LiveData from SettingsViewModel through viewLifecycleOwner, so observers stop
 * when the view is destroyed. The seek bar's position is an index into autoShutDownUIValues: user
 * moves turn an index into minutes, and getProgressUiFromValue turns minutes back into an index.
 */
package com.obvidor.immerse.immerse.feature.settings

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.Observer
import com.obvidor.immerse.immerse.R
import com.obvidor.immerse.immerse.feature.base.BaseFragment
import com.obvidor.immerse.immerse.feature.firmware.FirmwareView
import com.obvidor.immerse.immerse.usecases.firmware.Status
import com.obvidor.immerse.immerse.utils.toast
import com.obvidor.immerse.immerse.utils.visibilityBoolean

//TODO: Make these translatable
private val autoShutDownUIValues = arrayOf("5min" to 5, "10min" to 10, "15min" to 15, "30min" to 30, "45min" to
        45, "1h" to 60, "1.5h" to 90, "2h" to 120, "4h" to 240, "6h" to 360, "Never" to 0)

/**
 * Maps minutes to a seek bar index, e.g. 90 gives 7 ("1.5h") and 0 gives 10 ("Never"), while 20
 * matches nothing and gives 0, showing "5min".
 */
private fun getProgressUiFromValue(autoShutDownMin:Int):Int{
    //Fall back to the first entry when nothing matches
    autoShutDownUIValues.forEachIndexed { index, pair ->
        if (pair.second == autoShutDownMin) return index
    }
    return 0
}

/**
 * Headset and server firmware versions, the firmware update with its progress, the auto shut-down
 * time and the help link.
 */
class SettingsFragment(private val viewModel: SettingsViewModel) :
    BaseFragment(R.layout.fragment_settings, viewModel) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val firmwareView = requireView().findViewById<FirmwareView>(R.id.firmwareView)
        val updateBtn = requireView().findViewById<Button>(R.id.updateBtn)
        // Sets the starting state before any observer fires, so a view built while an update is
        // running shows the progress and blocks a second start.
        firmwareView.visibilityBoolean = viewModel.isUpdating
        updateBtn.isEnabled = !viewModel.isUpdating

        // The emitted value is ignored, and the version text is read again from the view model on
        // each connection change.
        viewModel.connectedLiveData.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<TextView>(R.id.currentVersionTxt).text = viewModel.currentFirmwareVersion
        })
        viewModel.availableVersionStrLiveData.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<TextView>(R.id.serverVersionTxt).text = it
        })
        viewModel.isUpdateRequiredLiveData.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<TextView>(R.id.updateRequiredTxt).visibilityBoolean = it
        })
        viewModel.errorsLiveData.observe(viewLifecycleOwner, Observer {
            toast(it)
        })
        viewModel.updateFailedEventLiveData.observe(viewLifecycleOwner) {
            onFailedFirmware()
        }
        // Read once: each read builds a new LiveData over a new flow.
        viewModel.updateProgressLiveData.observe(viewLifecycleOwner, Observer { update ->
            firmwareView.visibilityBoolean = update.status == Status.UPDATING
            // Only UPDATING disables the button, so any other status lets the user start an update
            // again.
            updateBtn.isEnabled = update.status != Status.UPDATING
            firmwareView.progress = update.progress
        })
        updateBtn.setOnClickListener {
            viewModel.update(requireActivity())
        }

        val autoShutDownTxt = requireView().findViewById<TextView>(R.id.autoShutDownTxt)
        val autoShutDownBar = requireView().findViewById<SeekBar>(R.id.autoShutDownBar)
        // One step per entry of autoShutDownUIValues; the headset is set when the bar is let go.
        autoShutDownBar.max = autoShutDownUIValues.lastIndex
        autoShutDownBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                autoShutDownTxt.text = autoShutDownUIValues[progress].first
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Sends minutes only when the drag ends, not at every step, and "Never" sends 0.
                viewModel.setAutoShutDown(autoShutDownUIValues[seekBar.progress].second)
            }
        })
        viewModel.autoShutDownLiveData.observe(viewLifecycleOwner, Observer {
            // Setting progress in code does not call onStopTrackingTouch, so a value read from the
            // headset is not written back to it.
            autoShutDownBar.progress = getProgressUiFromValue(it)
            // Sets the label here as well, because onProgressChanged does not run when the
            // progress is unchanged.
            autoShutDownTxt.text = autoShutDownUIValues[autoShutDownBar.progress].first
        })

        requireView().findViewById<TextView>(R.id.helpTxt).setOnClickListener {
            viewModel.openHelp(requireActivity())
        }
    }

    /**
     * Called when the firmware service reports a failed update: the progress is hidden and the
     * update can be started again.
     */
    fun onFailedFirmware() {
        // Does nothing when the fragment currently has no view.
        view?.let {
            it.findViewById<FirmwareView>(R.id.firmwareView).visibilityBoolean = false
            it.findViewById<Button>(R.id.updateBtn).isEnabled = true
        }
    }
}
