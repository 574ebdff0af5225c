/*
 * Hands one screen's code its navigation actions as static methods that need no instance or call
 * order. Each method passes the request on to NavGraphDirections and returns the NavDirections
 * built there, so every action here is defined once for the whole graph.
 */
package com.obvidor.immerse.immerse.feature.control;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.obvidor.immerse.immerse.NavGraphDirections;

public class ControlFragmentDirections {
    /**
     * The private constructor stops instances, since the class holds no state and is used only
     * through its static methods.
     */
    private ControlFragmentDirections() {
    }

    @NonNull
    public static NavDirections toSettingFragment() {
        // The result goes to a NavController's navigate call, and its target and arguments come
        // from NavGraphDirections.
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
