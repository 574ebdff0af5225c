/*
 * Pairs a string name with a ParamType value; equality uses both.
 */
package com.zentanex.audiomanager

data class outputTuple(
    var name: String,
    var value: ParamType
)
