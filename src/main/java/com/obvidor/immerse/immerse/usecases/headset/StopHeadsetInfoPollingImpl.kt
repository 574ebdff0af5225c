/*
 * Stops headset info polling by unsubscribing the controls source and then the battery source, in
 * that order.
 */
package com.obvidor.immerse.immerse.usecases.headset

import com.obvidor.immerse.immerse.zentanex.controls.HeadsetBatteryInfoSource
import com.obvidor.immerse.immerse.zentanex.controls.HeadsetControlsInfoSource

class StopHeadsetInfoPollingImpl(
    private val headsetControlsInfoSource: HeadsetControlsInfoSource,
    private val headsetBatteryInfoSource: HeadsetBatteryInfoSource
) : StopHeadsetInfoPollingUseCase {
    override fun invoke() {
        headsetControlsInfoSource.unsubscribe()
        // Each source is unsubscribed independently of the other.
        headsetBatteryInfoSource.unsubscribe()
    }
}
