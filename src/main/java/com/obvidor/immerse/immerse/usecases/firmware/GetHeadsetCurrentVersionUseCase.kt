/*
 * Contract that returns the headset's current version as a String.
 */
package com.obvidor.immerse.immerse.usecases.firmware

interface GetHeadsetCurrentVersionUseCase {
    operator fun invoke(): String
}
