package com.obvidor.immerse.immerse.utils.livedata

import androidx.lifecycle.Observer

/**
 * An observer that passes the content of each event to the callback only if it has not been handled yet
 */

class EventObserver<T>(private val onEventUnhandledContent: (T) -> Unit) : Observer<Event<T>> {

    override fun onChanged(event: Event<T>?) {
        // Content is taken only once; later deliveries of the same Event, or a null event, do
        // nothing.
        event?.getContentIfNotHandled()?.let {
            onEventUnhandledContent(it)
        }
    }
}
