/*
 * Holds the current and next firmware set numbers and the validity of sets zero and one.
 */
package com.zentanex.audiomanager

class FWInfo {
    var currentFWSet: Byte = 0
    var nextFWSet: Byte = 0
    var setZeroValid = false
    var setOneValid = false
}
