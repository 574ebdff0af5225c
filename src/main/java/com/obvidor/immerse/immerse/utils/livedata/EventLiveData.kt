/*
 * Wraps each Unit signal in an Event held by an inner MutableLiveData, and routes lifecycle
 * observers to that inner instance through EventObserver, so a callback fires only for content not
 * yet handled.
 */
package com.obvidor.immerse.immerse.utils.livedata

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * [LiveData] without payload, used to signal one-time events
 */
class EventLiveData : LiveData<Unit>() {

    private val liveData: MutableLiveData<Event<Unit>> = MutableLiveData()

    override fun getValue(): Unit? = liveData.value?.peekContent()

    override fun setValue(value: Unit) {
        liveData.value = Event(value)
    }

    override fun postValue(value: Unit) {
        liveData.postValue(Event(value))
    }

    fun post() {
        postValue(Unit)
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in Unit>) {
        liveData.observe(owner, EventObserver { observer.onChanged(it) })
    }

    fun observe(owner: LifecycleOwner, event: () -> Unit) {
        observe(owner, Observer { event() })
    }

    fun observeForever(event: () -> Unit) {
        // A plain Observer skips EventObserver, so this callback runs on every change of the inner
        // value.
        liveData.observeForever(Observer { event() })
    }
}
