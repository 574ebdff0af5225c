/*
 * Labels an untyped value; callers must cast value before using it.
 */
package com.zentanex.audiomanager

data class responseResult(
    var name: String,
    var value: Any
)
