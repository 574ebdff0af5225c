/*
 * Suspending read of the headset's auto shut-down setting as an Int.
 */
package com.obvidor.immerse.immerse.usecases.headset

interface GetAutoShutDownUseCase{
  suspend operator fun invoke(): Int
}
