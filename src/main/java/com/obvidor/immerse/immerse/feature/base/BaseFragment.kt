/*
 * Fragment base that inflates the given layout and, in onCreate, adds its view model as an
 * observer of the fragment's lifecycle.
 */
package com.obvidor.immerse.immerse.feature.base

import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

abstract class BaseFragment(
    @LayoutRes layout: Int,
    private val viewModel: BaseViewModel
) : Fragment(layout) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(viewModel)
    }
}
