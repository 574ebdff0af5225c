/*
 * Suspending use case contract returning the headset battery level as an Int.
 */
package com.obvidor.immerse.immerse.usecases.battery

interface GetHeadsetBatteryLevelUseCase {
    suspend operator fun invoke(): Int
}
