/*
 * Pairs an update phase with a progress value that defaults to zero.
 */
package com.obvidor.immerse.immerse.usecases.firmware

data class Update(val status: Status, val progress: Int = 0)
