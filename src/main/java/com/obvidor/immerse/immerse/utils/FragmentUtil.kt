/*
 * Runs a function on each child fragment of the activity's first fragment when that fragment is a
 * NavHostFragment.
 */
package com.obvidor.immerse.immerse.utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment

fun FragmentActivity.forEachFragment(funCall: (Fragment) -> Unit) {
    (supportFragmentManager.fragments.first() as? NavHostFragment)?.childFragmentManager?.fragments?.forEach { funCall(it) }
}
