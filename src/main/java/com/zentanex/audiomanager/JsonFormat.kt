/*
 * Mutable record of growable input and output lists with an ok flag.
 */
package com.zentanex.audiomanager

data class JsonFormat(
    var input: ArrayList<ParamType>,
    var output: ArrayList<outputTuple>,
    var ok: Boolean
)
