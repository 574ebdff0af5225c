package com.zentanex.audiomanager

/**
 * Unlike the arrays in frmtDefinition, these lists compare by contents in equals.
 */
data class jsn(
    var type: ArrayList<ParamType>,
    var of: ArrayList<outputTuple>,
    var ok: Boolean
)
