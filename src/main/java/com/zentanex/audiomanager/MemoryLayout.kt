package com.zentanex.audiomanager

//Some Defines describing the hardware memory layout
enum class MemoryLayout (val d:Int) {
    /**
     * Values are byte counts or offsets; BlockBit is the single bit 0x8000.
     */
    size64K(0X10000),
    size4K(0X1000),
    size64B(0X40),
    size128B(0X80),
    size256B(0X100),
    BlockBit(0X8000),
    /**
     * pushStart and pushEnd bound the range 0xC0..0xCF, 16 values if both ends count.
     */
    pushStart(0XC0),
    pushEnd(0XCF)
}
