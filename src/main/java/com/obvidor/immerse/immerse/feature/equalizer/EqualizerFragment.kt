/*
 * Builds the equalizer screen from the view model's LiveData. Preset buttons report clicks to the
 * view model and show selection from presetsLiveData. Each band list from freqInfoLiveData becomes
 * one slider row per band, on the 0..100 scale of GainConverter. Releasing a slider turns its
 * value back into dB with decoded100UI and passes the band to onUpdateBand. Import hands a picked
 * file's contents to updateFromFile, and export writes the current band list as hex into a new
 * document. All observers are bound to viewLifecycleOwner, so they stop when the view is
 * destroyed.
 */
package com.obvidor.immerse.immerse.feature.equalizer

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Observer
import com.obvidor.immerse.immerse.R
import com.obvidor.immerse.immerse.feature.base.BaseFragment
import com.obvidor.immerse.immerse.feature.equalizer.entity.GainedValueUI
import com.obvidor.immerse.immerse.utils.FILE_EXTENSION
import com.obvidor.immerse.immerse.utils.Resource
import com.obvidor.immerse.immerse.utils.readFromFile
import com.obvidor.immerse.immerse.utils.toHexString
import com.obvidor.immerse.immerse.utils.toast
import com.obvidor.immerse.immerse.utils.visibilityBoolean
import com.obvidor.immerse.immerse.utils.writeInFile

/**
 * Preset buttons, one slider per band of the current preset, reset, and import and export of the
 * preset's gains as a file.
 */
class EqualizerFragment(private val viewModel: EqualizerViewModel) :
    BaseFragment(R.layout.fragment_equalizer, viewModel) {

    // Both launchers are registered while the fragment is created, as AndroidX requires.
    private val importPresetLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            uri ?: return@registerForActivityResult
            // Any exception from reading the file or from updateFromFile is shown as a toast
            // instead of leaving the result callback.
            try {
                viewModel.updateFromFile(readFromFile(requireContext(), uri))
            } catch (e: Exception) {
                toast("Can't read the preset file: ${e.message}")
            }
        }

    /**
     * The bands written are those in freqInfoLiveData when the user confirms the target document,
     * not when the export button was pressed.
     */
    private val exportPresetLauncher =
        registerForActivityResult(ActivityResultContracts.CreateDocument()) { uri: Uri? ->
            val bands = viewModel.freqInfoLiveData.value
            // Nothing is written if the picker was cancelled (null uri) or no band list has
            // arrived yet.
            if (uri != null && bands != null) {
                writeInFile(requireContext(), uri, bands.toHexString())
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.presetsButtonsUI.forEach { preset ->
            requireView().findViewById<Button>(preset.presetUIId).setOnClickListener {
                // The id passed is the clicked view's id, which equals presetUIId, not presetId.
                viewModel.onPresetClick(it.id)
            }
        }
        viewModel.presetsLiveData.observe(viewLifecycleOwner, Observer { presets ->
            presets.forEach {
                // Selection comes only from presetsLiveData; a click does not mark its button
                // until the view model posts a new list.
                requireView().findViewById<Button>(it.presetUIId).isSelected = it.selected
            }
        })
        // Observed so that the view model follows the connection, and polls the headset's preset,
        // while this screen is shown.
        viewModel.connectedLiveData.observe(viewLifecycleOwner, Observer { })
        // Each new list runs showBands again, which reuses the rows already added.
        viewModel.freqInfoLiveData.observe(viewLifecycleOwner, Observer { bands ->
            showBands(bands)
        })
        viewModel.loaderLiveData.observe(viewLifecycleOwner, Observer { resource ->
            requireView().findViewById<View>(R.id.loader).visibilityBoolean =
                resource.status == Resource.Status.LOADING
            if (resource.status == Resource.Status.ERROR) {
                toast("Can't apply the preset file: ${resource.message}")
            }
        })

        requireView().findViewById<Button>(R.id.resetBtn).setOnClickListener {
            viewModel.resetCurrentPreset()
        }
        requireView().findViewById<Button>(R.id.importBtn).setOnClickListener {
            // No MIME filter is applied, so the picker offers files of any type.
            importPresetLauncher.launch("*/*")
        }
        requireView().findViewById<Button>(R.id.exportBtn).setOnClickListener {
            exportPresetLauncher.launch("preset.$FILE_EXTENSION")
        }
    }

    /**
     * One row per band, added on the first list and reused after; a band is sent to the headset
     * when its slider is let go.
     */
    private fun showBands(bands: List<GainedValueUI>) {
        val bandsLayout = requireView().findViewById<LinearLayout>(R.id.bandsLayout)
        // Row i is reused when it exists; otherwise it is inflated without attaching and then
        // added, so a second list does not add duplicate rows.
        bands.forEachIndexed { index, band ->
            val row = bandsLayout.getChildAt(index)
                ?: layoutInflater.inflate(R.layout.layout_freq_bar, bandsLayout, false)
                    .also { bandsLayout.addView(it) }
            row.findViewById<TextView>(R.id.freqValTxt).text = band.freqValue.toString()
            row.findViewById<TextView>(R.id.unitTxt).text = "Hz"
            row.findViewById<TextView>(R.id.rightTxt).text = "${band.gainedValue} dB"
            val bar = row.findViewById<SeekBar>(R.id.freqBar)
            // The listener is detached while the value from the headset is set, so it is not sent
            // back.
            bar.setOnSeekBarChangeListener(null)
            // The bar takes the 0..100 value, for example 50 for a 0 dB band.
            bar.progress = band.gainedUI100Value
            // A new listener is set on every call and captures this list's band, so a release
            // sends the current preset and frequency.
            bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // The label follows the drag, for example progress 54 shows "1 dB", but
                    // nothing is sent until the slider is let go.
                    row.findViewById<TextView>(R.id.rightTxt).text = "${decoded100UI(progress)} dB"
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    // Sends the slider value and its gain together, for example a release at 75
                    // gives 75*24/100-12 = 6 dB.
                    viewModel.onUpdateBand(
                        GainedValueUI(band.preset, band.freqValue, seekBar.progress, decoded100UI(seekBar.progress))
                    )
                }
            })
        }
    }
}
