/*
 * Two phases a firmware update reports: still running, or finished.
 */
package com.obvidor.immerse.immerse.usecases.firmware

enum class Status(){
  UPDATING,
  FINISH_UPDATE
}
