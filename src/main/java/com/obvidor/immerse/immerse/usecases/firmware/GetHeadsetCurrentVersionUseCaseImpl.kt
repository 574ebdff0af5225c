/*
 * Returns the headset manager's sourceVersion as-is, reading it again on every call.
 */
package com.obvidor.immerse.immerse.usecases.firmware

import com.obvidor.immerse.immerse.zentanex.headset.HeadsetManager

class GetHeadsetCurrentVersionUseCaseImpl constructor(
    private val headsetManager: HeadsetManager
) : GetHeadsetCurrentVersionUseCase {

    override fun invoke(): String =
        headsetManager.sourceVersion
}
