/*
 * Supplies static factories for the navigation graph's global actions, each returning an
 * ActionOnlyNavDirections that wraps one action id and carries no arguments, ready to pass to a
 * NavController's navigate call.
 */
package com.obvidor.immerse.immerse;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

public class NavGraphDirections {
  /**
   * Private constructor keeps the class static-only.
   */
  private NavGraphDirections() {
  }

  public static NavDirections toSettingFragment() {
    return new ActionOnlyNavDirections(R.id.toSettingFragment);
  }

  public static NavDirections toControlFragment() {
    return new ActionOnlyNavDirections(R.id.toControlFragment);
  }

  public static NavDirections toEqualizerFragment() {
    return new ActionOnlyNavDirections(R.id.toEqualizerFragment);
  }

  public static NavDirections toNoBlConnectFragment() {
    return new ActionOnlyNavDirections(R.id.toNoBlConnectFragment);
  }

  /**
   * The navigation graph resolves the destination from this action id.
   */
  public static NavDirections toDebugFragment() {
    return new ActionOnlyNavDirections(R.id.toDebugFragment);
  }
}
