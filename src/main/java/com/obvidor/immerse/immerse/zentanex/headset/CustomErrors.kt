/*
 * Holds the user-facing message that HeadsetNeedReloadException carries.
 */
package com.obvidor.immerse.immerse.zentanex.headset

const val SOMETHING_WENT_WRONG_NEED_RESET =
  "Something went wrong. \nPlease relaunch the app and reset the headset."
