/*
 * Shows the no-connection screen and reacts to headset state. The retry button asks the view model
 * to reset the connection using the host activity. Each state posted to connectedLiveData then
 * picks the next step: CONNECTED navigates to the control screen, FAILED_CONNECTION logs and shows
 * a toast, and every other state is ignored, so the screen stays until a later state arrives.
 */
package com.obvidor.immerse.immerse.feature.noconnection

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.obvidor.immerse.immerse.NavGraphDirections
import com.obvidor.immerse.immerse.R
import com.obvidor.immerse.immerse.zentanex.headset.HeadsetManager
import com.obvidor.immerse.immerse.feature.base.BaseFragment
import com.obvidor.immerse.immerse.utils.toast
import timber.log.Timber

class NoHeadsetConnectionFragment(private val viewModel: NoHeadsetConnectionViewModel) :
    BaseFragment(R.layout.fragment_no_bl_connect, viewModel) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.b_retry_connection).setOnClickListener {
            viewModel.retryConnection(requireActivity())
        }

        // Observing with viewLifecycleOwner detaches the observer when this view is destroyed, and
        // let skips null values.
        viewModel.connectedLiveData.observe(viewLifecycleOwner, Observer { state ->
            state?.let {
                when (it) {
                    HeadsetManager.State.CONNECTED -> {
                        findNavController().navigate(NavGraphDirections.toControlFragment())
                    }
                    HeadsetManager.State.FAILED_CONNECTION -> {
                        Timber.e("No connected device")
                        toast("There are no connected device")
                    }
                    else -> {
                    }
                }
            }
        })
    }
}
