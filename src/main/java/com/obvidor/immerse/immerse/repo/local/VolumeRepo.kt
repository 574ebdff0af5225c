package com.obvidor.immerse.immerse.repo.local

import kotlin.Pair
import kotlinx.coroutines.flow.Flow

/**
 * Exposes the current and maximum volume as flows, plus a settable volume, with start and stop
 * governing updates.
 */
interface VolumeRepo {
    val volumeStateFlow: Flow<Int>
    val maxStateFlow: Flow<Int>
    val volumeWithMax: Flow<Pair<Int, Int>>

    var volume: Int
    val max: Int

    fun start()
    fun stop()
}
