/*
 * Pairs nullable arrays of parameter types and names, both replaceable after construction.
 */
package com.zentanex.audiomanager

data class formats(var types: Array<ParamType>?, var names: Array<String>?)
