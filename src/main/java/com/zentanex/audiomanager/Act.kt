/*
 * Pairs each of two operations with the byte it carries.
 */
package com.zentanex.audiomanager

enum class Act(val act: Byte)
{
    Get(0x01),
    Set(0x02)
}
