/*
 * Contract that reads the phone battery level synchronously as an Int.
 */
package com.obvidor.immerse.immerse.usecases.battery

interface GetPhoneBatteryLevelUseCase {
    operator fun invoke(): Int
}
