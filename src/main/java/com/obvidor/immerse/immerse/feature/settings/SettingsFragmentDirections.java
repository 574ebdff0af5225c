/*
 * Supplies one screen's navigation actions as static, stateless methods that can be called in any
 * order. Each one forwards to the NavGraphDirections method of the same name and returns its
 * NavDirections, so destinations are changed there rather than here.
 */
package com.obvidor.immerse.immerse.feature.settings;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.obvidor.immerse.immerse.NavGraphDirections;

public class SettingsFragmentDirections {
    /**
     * The private constructor blocks instantiation, leaving only the static methods in use.
     */
    private SettingsFragmentDirections() {
    }

    @NonNull
    public static NavDirections toSettingFragment() {
        // Forwarding keeps this action the same as the graph-level one with the same name.
        return NavGraphDirections.toSettingFragment();
    }

    @NonNull
    public static NavDirections toControlFragment() {
        return NavGraphDirections.toControlFragment();
    }

    @NonNull
    public static NavDirections toEqualizerFragment() {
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
