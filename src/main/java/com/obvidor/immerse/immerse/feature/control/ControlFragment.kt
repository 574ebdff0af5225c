/*
 * Binds a headset control screen to ControlViewModel. Each LiveData is observed with the view
 * lifecycle and pushed into switches, arcs, a seek bar and labels, while user changes on those
 * widgets go back through the view model's setters. A FAILED_CONNECTION state navigates to the
 * no-connection destination. One mix arc is shared by two sources: the source flag picks which mix
 * LiveData feeds it, which labels it shows and which lazily created listener sends its changes.
 * For the mic bar and the mix arc, the listener is detached while a value is pushed in, so the
 * update isn't forwarded back as a user change.
 */
package com.obvidor.immerse.immerse.feature.control

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.obvidor.immerse.immerse.NavGraphDirections
import com.obvidor.immerse.immerse.R
import com.obvidor.immerse.immerse.zentanex.headset.HeadsetManager
import com.obvidor.immerse.immerse.custom.SeekArc
import com.obvidor.immerse.immerse.custom.SeekArcWithBackground
import com.obvidor.immerse.immerse.custom.SwitchDrawableTextAndIcon
import com.obvidor.immerse.immerse.feature.base.BaseFragment
import com.obvidor.immerse.immerse.utils.visibilityBoolean

/**
 * The view model comes in through the constructor and is also handed to BaseFragment, which
 * registers it on this fragment's lifecycle.
 */
class ControlFragment(private val viewModel: ControlViewModel) : BaseFragment(R.layout.fragment_control, viewModel) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.connectedLiveData.observe(viewLifecycleOwner, Observer { connState ->
            if(connState == HeadsetManager.State.FAILED_CONNECTION) {
                findNavController().navigate(NavGraphDirections.toNoBlConnectFragment())
            }
        })

        viewModel .sideToneLiveData.observe(viewLifecycleOwner, Observer {
            val sw = requireView().findViewById<SwitchCompat>(R.id.sideToneSwitch)
            // The switch shows the inverse of the side-tone flag, so checked means the flag is
            // false.
            sw.isChecked = !it
        })
        viewModel.micMuteLiveData.observe(viewLifecycleOwner, Observer {
            val sw = requireView().findViewById<TextView>(R.id.micMuteSwitch)
            // A true value shows "On" in the accent color, and false shows "Off" in light gray.
            sw.text = if(it) "On" else "Off"
            if(!it) {
                sw.setTextColor(ContextCompat.getColor(sw.context, R.color.colorLightGray))
            } else sw.setTextColor(ContextCompat.getColor(sw.context, R.color.colorAccent))
        })
        viewModel.volumeWithMax.observe(viewLifecycleOwner, Observer { volumePair ->
            requireView().findViewById<SeekArc>(R.id.volumeArc)
                .mMax = volumePair.second
            // The pair holds the current level first and the maximum second. With a maximum of 0
            // the percentage would divide by zero, so the text and progress are left unchanged.
            if(requireView().findViewById<SeekArc>(R.id.volumeArc).mMax != 0) {
                // The value is shown as a truncated percentage of the maximum. For example, (3,
                // 16) gives 100/16 * 3 = 18.75, which is shown as 18.
                requireView().findViewById<TextView>(R.id.volumeValTxt).text =
                    (100f/requireView()
                        .findViewById<SeekArc>(R.id.volumeArc)
                        .mMax * volumePair.first.toFloat()).toInt().toString()

                requireView().findViewById<SeekArc>(R.id.volumeArc).progress =
                        volumePair.first
            }
        })

        viewModel.micProgress100LiveData.observe(viewLifecycleOwner, Observer {
            val bar = requireView()
                .findViewById<View>(R.id.micLayout).findViewById<SeekBar>(R.id.freqBar)
            // Detaching the listener while setting progress keeps this programmatic change from
            // reaching onMicChanged, so the text is updated directly instead.
            bar.setOnSeekBarChangeListener(null)
            bar.progress = it
            bar.setOnSeekBarChangeListener(micProgressBarListener)
            updateMicTextData(it)
        })

        // Each emission calls a setup method that observes the mix LiveData of that source; the
        // observers of the previous source are removed first, so only one source drives the arc.
        viewModel.sourceMixLiveData.observe(viewLifecycleOwner, Observer {
            val sw = requireView().findViewById<SwitchCompat>(R.id.sourceSwitch)
            sw.isChecked = it
            // Both sources are cleared whatever the previous flag was, so a repeated emission of
            // the same flag just leaves a single fresh observer.
            viewModel.gameChatLevelLiveData.removeObservers(viewLifecycleOwner)
            viewModel.wirelessBtMixLiveData.removeObservers(viewLifecycleOwner)

            // A true value selects the wireless/Bluetooth mix, and false selects the game/chat
            // mix.
            if(it) {
                setupWirelessBtMix(viewModel)
            } else setupXboxMix(viewModel)
        })

        val micView = requireView().findViewById<View>(R.id.micLayout)
        micView?.let {
            val unitTxt = it.findViewById<TextView>(R.id.unitTxt)
            // This static setup hides the unit label and puts the mic caption and the percent
            // suffix into the included mic layout.
            unitTxt.visibilityBoolean = false
            val freqText = it.findViewById<TextView>(R.id.freqValTxt)

            freqText.text = requireContext().getString(R.string.mic)
            val rightText = it.findViewById<TextView>(R.id.rightTxt)
            rightText.text = requireContext().getString(R.string.percent)
            rightText.gravity = Gravity.TOP
        }

        requireView().findViewById<SwitchCompat>(R.id.sideToneSwitch)?.let { sw ->
            sw.setTrackDrawable(SwitchDrawableTextAndIcon(requireContext(), "Off", "On"))
            // The listener sends the inverse of the checked state, which undoes the inversion made
            // in the side-tone observer.
            sw.setOnCheckedChangeListener { _, isChecked ->
                viewModel.setSideTone(!isChecked)
            }
        }
        requireView().findViewById<SwitchCompat>(R.id.sourceSwitch)?.let { sw ->
            sw.setTrackDrawable(SwitchDrawableTextAndIcon(requireContext(), "PC", "Xbox"))
            sw.setOnCheckedChangeListener { buttonView, isChecked ->
                viewModel.setOnSourceSwitchChecked(isChecked)
            }
        }
        requireView().findViewById<SeekArc>(R.id.volumeArc)?.let { sa -> sa.setOnSeekArcChangeListener(object : SeekArc.OnSeekArcChangeListener {
            override fun onStartTrackingTouch(seekArc: SeekArc?) {

            }

            // Every progress change goes to setVolume, whatever fromUser is, and the touch start
            // and stop callbacks do nothing.
            override fun onProgressChanged(seekArc: SeekArc?, value: Int, fromUser: Boolean) {
                viewModel.setVolume(value)
            }

            override fun onStopTrackingTouch(seekArc: SeekArc?) {
            }
        }) }
    }

    /**
     * The listener is created on first access and then reused, so the mic observer can detach and
     * reattach the same instance.
     */
    private val micProgressBarListener by lazy {
        object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar?,
                progress: Int,
                fromUser: Boolean
            ) {
                updateMicTextData(progress)
                viewModel.onMicChanged(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        }
    }

    private fun updateMicTextData(value: Int) {
        val rightText = requireView().findViewById<TextView>(R.id.rightTxt)
        // Writes the value followed by the percent string resource, so 40 becomes "40" plus that
        // suffix.
        rightText?.text = "$value${requireContext().getString(R.string.percent)}"
    }

    /**
     * This listener is attached only by the game/chat observer and sends every arc change to
     * setChatMix.
     */
    private val gameChatMixListener by lazy {
        object : SeekArc.OnSeekArcChangeListener {
            override fun onProgressChanged(seekArc: SeekArc?, value: Int, fromUser: Boolean) {
                viewModel.setChatMix(value)
            }

            override fun onStartTrackingTouch(seekArc: SeekArc?) {
            }

            override fun onStopTrackingTouch(seekArc: SeekArc?) {
            }
        }
    }

    /**
     * This listener is attached only by the wireless/Bluetooth observer and sends every arc
     * change, unconverted, to setWirelessBtMix.
     */
    private val wirelessBtMixListener by lazy {
        object : SeekArc.OnSeekArcChangeListener {
            override fun onProgressChanged(seekArc: SeekArc?, value: Int, fromUser: Boolean) {
                viewModel.setWirelessBtMix(value)
            }

            override fun onStartTrackingTouch(seekArc: SeekArc?) {
            }

            override fun onStopTrackingTouch(seekArc: SeekArc?) {
            }
        }
    }

    /**
     * Relabels the shared arc for game and voice and makes gameChatLevelLiveData drive it. The
     * parameter shadows the property, and the only caller passes that same object.
     */
    private fun setupXboxMix(viewModel: ControlViewModel ) {
        requireView().findViewById<TextView>(R.id.mixTxt).setText(R.string.mix)

        requireView().findViewById<TextView>(R.id.voiceTxt).setText(R.string.voice)
        requireView().findViewById<TextView>(R.id.gameTxt).setText(R.string.game)

        viewModel.gameChatLevelLiveData.observe(viewLifecycleOwner, Observer {
            // A value of -1 is skipped, so the arc keeps its last position.
            if(it != -1) {
                val arc = requireView().findViewById<SeekArcWithBackground>(R.id.mixArc)
                arc.setOnSeekArcChangeListener(null)
                arc.progress = it
                arc.setOnSeekArcChangeListener(gameChatMixListener)
            }
        })
    }

    /**
     * Relabels the shared arc for wireless and Bluetooth and makes wirelessBtMixLiveData drive it.
     */
    private fun setupWirelessBtMix(viewModel: ControlViewModel ) {
        requireView().findViewById<TextView>(R.id.mixTxt).setText(R.string.wireless_bt_mix)

        requireView() .findViewById<TextView>(R.id.voiceTxt).setText(R.string.bluetooth)
        requireView().findViewById<TextView>(R.id.gameTxt).setText(R.string.wireless)

        viewModel.wirelessBtMixLiveData.observe(viewLifecycleOwner, Observer {
            // A value of -1 is skipped here too. A level of 4 gives 100 - 25 = 75, and 0 gives
            // 100.
            if(it != -1) {
                val arc = requireView().findViewById<SeekArcWithBackground>(R.id.mixArc)
                arc.setOnSeekArcChangeListener(null)
                // Map the mix level onto the arc's 0..100 range, inverted
                arc.progress = 100 - (it * 6.25).toInt()
                arc.setOnSeekArcChangeListener(wirelessBtMixListener)

            }
        })
    }
}
