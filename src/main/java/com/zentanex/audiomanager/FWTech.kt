/*
 * Distinguishes single from dual firmware technology, the values fwTech can take.
 */
package com.zentanex.audiomanager

enum class FWTech {
    Single,
    Dual
}
