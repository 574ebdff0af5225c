package com.zentanex.audiomanager

/**
 * Types of a command's input and output parameters.
 */
enum class ParamType {
    /**
     * Byte sizes come from sizeMap. A type absent there counts as zero in
     * GenericCommands.inputSize.
     */
    Bool,
    Byte,
    Byte2,
    Byte4,
    Byte8,
    Byte16,
    Byte32,
    Byte64,
    Byte100,
    Byte128,
    UInt8,
    UInt16,
    UInt32,
    Int16,
    Int32,
    Float,
    Double,
    String,
    Data
}
