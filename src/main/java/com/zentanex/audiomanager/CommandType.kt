package com.zentanex.audiomanager

/**
 * Defines the type of the message.
 */
enum class CommandType (val ct: Byte) {
    /**
     * The byte value is carried by each constant as ct.
     */
    Direct(0),
    Buffered(8)
}
