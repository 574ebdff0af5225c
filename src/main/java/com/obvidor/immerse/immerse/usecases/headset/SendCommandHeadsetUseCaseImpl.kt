/*
 * Forwards a headset command to HeadsetManager together with its arguments and a callback that
 * receives the command name, result values and status.
 */
package com.obvidor.immerse.immerse.usecases.headset

import com.zentanex.audiomanager.Action
import com.zentanex.audiomanager.Status
import com.zentanex.audiomanager.responseResult
import com.obvidor.immerse.immerse.zentanex.headset.HeadsetManager

class SendCommandHeadsetUseCaseImpl(
    private val headsetManager: HeadsetManager
) : SendCommandHeadsetUseCase {
    override fun invoke(action: Action, commands: Array<Any?>, callback: (command: String, values: ArrayList<responseResult>, status: Status) -> Unit) {
        // The spread operator passes each array element as a separate vararg argument.
        headsetManager.sendCommand(callback, action, *commands)
    }
}
