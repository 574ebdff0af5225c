/*
 * Contract exposing headset error messages as a flow of strings.
 */
package com.obvidor.immerse.immerse.usecases.headset

import kotlinx.coroutines.flow.Flow

interface GetHeadsetErrorsUseCase {
  operator fun invoke(): Flow<String>
}
