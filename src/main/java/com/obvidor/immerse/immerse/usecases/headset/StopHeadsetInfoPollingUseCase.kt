/*
 * Single-method contract for stopping headset info polling, usable as a lambda.
 */
package com.obvidor.immerse.immerse.usecases.headset

fun interface StopHeadsetInfoPollingUseCase {
    operator fun invoke()
}
