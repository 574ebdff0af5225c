/*
 * Click handler for the debug entry; it routes through the activity's navigate(), so the
 * navigation panel is toggled too.
 */
package com.obvidor.immerse.immerse.feature.app

import android.view.View

import com.obvidor.immerse.immerse.NavGraphDirections
import com.obvidor.immerse.immerse.R

internal class DebugClickListener(private val activity: AppActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        val directions = NavGraphDirections.toDebugFragment()
        activity.navigate(directions, R.id.debugFragment)
    }
}
