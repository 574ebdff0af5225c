/*
 * Mirrors the AudioManager music stream volume into state flows. Volume reads and writes go
 * straight to AudioManager. start launches a loop on this class's own Default-dispatcher scope
 * that copies volume and max into the three flows every 500 ms, until stop cancels it. The flows
 * change only on a write or a poll tick. Volume changes made elsewhere therefore appear up to half
 * a second late, and never before start or after stop.
 */
package com.obvidor.immerse.immerse.repo.local

import android.media.AudioManager
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class VolumeRepoImpl(
    private val audioManager: AudioManager
) : VolumeRepo, CoroutineScope by CoroutineScope(Dispatchers.Default + SupervisorJob()) {

    /**
     * Seeded from AudioManager at construction. volume and max are getter-only properties over the
     * constructor's audioManager, so they can be read this early.
     */
    private val _volumeWithMax: MutableStateFlow<Pair<Int, Int>> = MutableStateFlow(Pair(volume, max))

    private val _volumeStateFlow: MutableStateFlow<Int> = MutableStateFlow(volume)
    override val volumeStateFlow: Flow<Int> = _volumeStateFlow.distinctUntilChanged()

    private val _maxStateFlow: MutableStateFlow<Int> = MutableStateFlow(max)
    override val maxStateFlow: Flow<Int> = _maxStateFlow.distinctUntilChanged()

    override val volumeWithMax: Flow<Pair<Int, Int>>
        get() = _volumeWithMax

    override var volume: Int
        get() = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        set(value) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0)
            // Re-reads the stream instead of echoing value, so the flow holds what AudioManager
            // reports after the call. volumeWithMax waits for the next poll.
            _volumeStateFlow.value = volume
        }

    override val max: Int
        get() = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

    // Polls the music stream volume every 500 ms while the scope is active
    override fun start() {
        launch {
            // stop's cancellation makes isActive false, and delay throws CancellationException, so
            // the loop ends wherever it is.
            while (isActive) {
                _volumeStateFlow.value = volume
                _maxStateFlow.value = max
                // Volume and max are read again here, so this pair can differ from the values just
                // put into the single flows if the volume changes in between.
                _volumeWithMax.value = Pair(volume, max)
                delay(500)
            }
        }
    }

    override fun stop() {
        // Cancels only the polling children. The SupervisorJob scope stays active, so start can
        // launch a new loop later.
        coroutineContext.cancelChildren()
    }

    // Equality-based distinct, usable on state flows as plain flows
    private fun <T> Flow<T>.distinctUntilChanged(): Flow<T> =
        distinctUntilChanged { old, new -> old == new }
}
