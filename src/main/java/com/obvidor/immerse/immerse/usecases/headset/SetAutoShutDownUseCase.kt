/*
 * Suspending contract that sets the auto shut-down minutes and returns an Int.
 */
package com.obvidor.immerse.immerse.usecases.headset

interface SetAutoShutDownUseCase {
    suspend operator fun invoke(autoShutDownMin: Int): Int
}
