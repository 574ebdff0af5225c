/*
 * Contract for sending an action with arguments to the headset, where the result callback defaults
 * to a no-op.
 */
package com.obvidor.immerse.immerse.usecases.headset

import com.zentanex.audiomanager.Action
import com.zentanex.audiomanager.Status
import com.zentanex.audiomanager.responseResult

interface SendCommandHeadsetUseCase {
  operator fun invoke(
    action: Action,
    commands: Array<Any?>,
    callback: (String, ArrayList<responseResult>, Status) -> Unit = { _, _, _ -> }
  )
}
