/*
 * Carries a result byte array and its Status as one value.
 */
package com.zentanex.audiomanager

data class completionFun(var result: ByteArray, var status: Status)
