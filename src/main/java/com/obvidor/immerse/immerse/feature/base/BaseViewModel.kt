/*
 * Base view model that is also a lifecycle observer and its own coroutine scope on
 * Dispatchers.Default. A SupervisorJob keeps one failed child coroutine from cancelling the
 * others, and the exception handler logs uncaught errors to Timber.
 */
package com.obvidor.immerse.immerse.feature.base

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import timber.log.Timber

abstract class BaseViewModel : ViewModel(), LifecycleObserver, CoroutineScope by CoroutineScope(Dispatchers.Default + SupervisorJob() + CoroutineExceptionHandler { _, exception -> Timber.e(exception) }) {

    // These are empty hooks for subclasses to override, and each runs when the observed lifecycle
    // reaches that event.
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE) open fun viewOnCreate() {}
    @OnLifecycleEvent(Lifecycle.Event.ON_START) open fun viewOnStart() {}
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME) open fun viewOnResume() {}
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE) open fun viewOnPause() {}
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP) open fun viewOnStop() {}
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY) open fun viewOnDestroy() {}
}
