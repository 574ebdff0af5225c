/*
 * Maps five actions to distinct bytes, with None as 0x00.
 */
package com.zentanex.audiomanager

enum class Action(val act: Byte)
{
    None(0x00),
    Get(    0x01),
    Set(    0x02),
    DirectSet(0x03),
    DirectGet(0x04)
}
