/*
 * Offers navigation actions for one screen as stateless static methods that can be called in any
 * order. Every method returns the NavDirections built by the NavGraphDirections method of the same
 * name, so all five targets here match the graph-level ones.
 */
package com.obvidor.immerse.immerse.feature.equalizer;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.obvidor.immerse.immerse.NavGraphDirections;

public class EqualizerFragmentDirections {
    /**
     * The private constructor blocks instantiation, since nothing here needs an object.
     */
    private EqualizerFragmentDirections() {
    }

    @NonNull
    public static NavDirections toSettingFragment() {
        return NavGraphDirections.toSettingFragment();
    }

    @NonNull
    public static NavDirections toControlFragment() {
        return NavGraphDirections.toControlFragment();
    }

    @NonNull
    public static NavDirections toEqualizerFragment() {
        // This action has the same name as the equalizer package, and it still only forwards to
        // NavGraphDirections.
        return NavGraphDirections.toEqualizerFragment();
    }

    @NonNull
    public static NavDirections toNoBlConnectFragment() {
        return NavGraphDirections.toNoBlConnectFragment();
    }

    @NonNull
    public static NavDirections toDebugFragment() {
        return NavGraphDirections.toDebugFragment();
    }
}
