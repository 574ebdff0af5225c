package com.obvidor.immerse.immerse.utils.livedata

/**
 * Wraps one value delivered as an event; [getContentIfNotHandled] hands it out only once, while
 * [peekContent] reads it any number of times.
 */
class Event<out T>(private val content: T) {

    private var hasBeenHandled = false

    /**
     * Returns the content and marks it handled, or null once it has been handled.
     */
    fun getContentIfNotHandled(): T? {
        // With several observers, only the first caller gets the value; later callers get null and
        // must use peekContent.
        if (hasBeenHandled) return null
        hasBeenHandled = true
        return content
    }

    fun peekContent(): T = content
}
