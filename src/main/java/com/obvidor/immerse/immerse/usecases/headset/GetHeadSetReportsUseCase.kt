/*
 * Contract exposing headset report messages as a StateFlow of strings.
 */
package com.obvidor.immerse.immerse.usecases.headset

import kotlinx.coroutines.flow.StateFlow

interface GetHeadSetReportsUseCase {
  operator fun invoke(): StateFlow<String>
}
