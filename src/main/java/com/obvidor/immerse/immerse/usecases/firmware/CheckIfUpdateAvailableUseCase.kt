/*
 * Suspending check that either completes normally or throws, returning no value.
 */
package com.obvidor.immerse.immerse.usecases.firmware

interface CheckIfUpdateAvailableUseCase {
    suspend operator fun invoke()
}
