/*
 * Reads the phone battery level directly from the shared data repository's batteryLevel property,
 * without suspending.
 */
package com.obvidor.immerse.immerse.usecases.battery

import com.obvidor.immerse.immerse.repo.local.SharedDataRepo

class GetPhoneBatteryLevelUseCaseImpl constructor(
    private val sharedDataRepo: SharedDataRepo
) : GetPhoneBatteryLevelUseCase {

    override fun invoke(): Int =
        sharedDataRepo.batteryLevel
}
