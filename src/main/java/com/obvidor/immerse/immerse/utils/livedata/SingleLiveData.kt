package com.obvidor.immerse.immerse.utils.livedata

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * Class for working with [LiveData] as an event
 * Processes only the last received data one time
 * @param T is data type
 */

class SingleLiveData<T> : LiveData<T>() {

    private val liveData: MutableLiveData<Event<T>> = MutableLiveData()

    /**
     * Reading the value never consumes it, unlike observing.
     */
    override fun getValue(): T? = liveData.value?.peekContent()

    override fun setValue(value: T) {
        liveData.value = Event(value)
    }

    public override fun postValue(value: T) {
        liveData.postValue(Event(value))
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        liveData.observe(owner, EventObserver { observer.onChanged(it) })
    }

    override fun observeForever(observer: Observer<in T>) {
        // Forever observers share the handled flag, so only the first observer of all receives
        // each event.
        liveData.observeForever(EventObserver { observer.onChanged(it) })
    }

    fun observe(owner: LifecycleOwner, event: (T) -> Unit) {
        observe(owner, Observer { event(it) })
    }
}
