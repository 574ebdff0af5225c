/*
 * Thin Timber wrappers that log any object through its toString.
 */
package com.obvidor.immerse.immerse.utils

import timber.log.Timber

fun loge(msg: Any) = Timber.e(msg.toString())

fun loge(t: Throwable, msg: Any) = Timber.e(t, msg.toString())

fun logd(msg: Any) = Timber.d(msg.toString())
