/*
 * Fixed-size input and output arrays; generated equals compares arrays by reference.
 */
package com.zentanex.audiomanager

data class frmtDefinition(
    var input: Array<ParamType>,
    var output: Array<outputTuple>

)
