/*
 * Holds input types plus output names and types; equals compares arrays by reference.
 */
package com.zentanex.audiomanager

data class formatDefinition(
    val input: Array<ParamType>,
    val outputStrings: Array<String>,
    val outputVals: Array<ParamType>
)
