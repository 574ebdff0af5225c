/*
 * Lists command outcomes; the val property returns the constant itself.
 */
package com.zentanex.audiomanager

enum class CmdResponse {
    Successful,
    Failed,
    Pending,
    NotFound,
    NotSupported,
    ExceedingLimits,
    NotReady,
    CommFailure,
    Retry;

    val `val`: CmdResponse
        get() = this
}
