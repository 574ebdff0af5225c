/*
 * Suspending contract that reports whether a headset update is required.
 */
package com.obvidor.immerse.immerse.usecases.firmware

interface GetIfUpdateRequiredUseCase {
    suspend operator fun invoke(): Boolean
}
