/*
 * Battery thresholds used by the update check; the phone limit is compared with <= and the headset
 * limit with <.
 */
package com.obvidor.immerse.immerse.usecases.firmware

const val PHONE_MIN_BATTERY_LEVEL = 24

const val HEADSET_MIN_BATTERY_LEVEL = 50
