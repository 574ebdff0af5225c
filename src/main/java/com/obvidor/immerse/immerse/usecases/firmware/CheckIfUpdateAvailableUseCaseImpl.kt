/*
 * Runs the update preconditions in a fixed order: no update in progress, headset connected, enough
 * phone battery, then enough headset battery. The first check that fails throws
 * IllegalStateException with a user-facing message. The suspending headset battery query comes
 * last, so it runs only after every local check has passed.
 */
package com.obvidor.immerse.immerse.usecases.firmware

import com.obvidor.immerse.immerse.zentanex.headset.HeadsetManager
import com.obvidor.immerse.immerse.usecases.battery.GetHeadsetBatteryLevelUseCase
import com.obvidor.immerse.immerse.usecases.battery.GetPhoneBatteryLevelUseCase

class CheckIfUpdateAvailableUseCaseImpl constructor(
    private val headsetManager: HeadsetManager,
    private val getPhoneBatteryLevelUseCase: GetPhoneBatteryLevelUseCase,
    private val getHeadsetBatteryLevelUseCase: GetHeadsetBatteryLevelUseCase
) : CheckIfUpdateAvailableUseCase {

    override suspend fun invoke() {
        if (headsetManager.isUpdating) {
            throw IllegalStateException("Update is performing")
        }

        if (headsetManager.connectedState.value != HeadsetManager.State.CONNECTED) {
            throw IllegalStateException("Please connect headset to bluetooth")
        }

        // The comparison is <=, so with a limit of 24 a phone at 24% fails and a phone at 25%
        // passes.
        if (getPhoneBatteryLevelUseCase() <= PHONE_MIN_BATTERY_LEVEL) {
            throw IllegalStateException("You phone's battery must be at least 25% charged")
        }

        // The comparison is strict, so a headset at exactly 50% passes.
        if (getHeadsetBatteryLevelUseCase() < HEADSET_MIN_BATTERY_LEVEL) {
            throw IllegalStateException("The headset's battery must be at least 50% charged")
        }
    }
}
