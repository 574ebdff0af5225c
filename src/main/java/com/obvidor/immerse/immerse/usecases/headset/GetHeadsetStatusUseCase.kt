/*
 * Contract that triggers a headset status display and returns nothing.
 */
package com.obvidor.immerse.immerse.usecases.headset

interface GetHeadsetStatusUseCase {
  operator fun invoke()
}
