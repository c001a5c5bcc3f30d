// Stand-in for the USB camera library (AUSBC), simulating a UVC camera: only what the app calls.
package com.jiangdg.ausbc.utils.bus

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/** One live event channel per key, e.g. "camera-status". */
object EventBus {
    private val buses = HashMap<String, BusLiveData<*>>()

    @Suppress("UNCHECKED_CAST")
    fun <T> with(key: String): BusLiveData<T> = synchronized(buses) {
        buses.getOrPut(key) { BusLiveData<T>() } as BusLiveData<T>
    }

    /**
     * An event channel: an observer gets only the values set after it started observing, and
     * each posted value is delivered on the main thread (none is merged with the next).
     */
    class BusLiveData<T> : MutableLiveData<T>() {
        private var version = 0
        private val wrappers = HashMap<Observer<in T>, Observer<T>>()

        override fun postValue(value: T) {
            Handler(Looper.getMainLooper()).post { setValue(value) }
        }

        override fun setValue(value: T) {
            version++
            super.setValue(value)
        }

        override fun observeForever(observer: Observer<in T>) {
            val since = version
            val wrapper = Observer<T> { if (version > since) observer.onChanged(it) }
            wrappers[observer] = wrapper
            super.observeForever(wrapper)
        }

        override fun removeObserver(observer: Observer<in T>) {
            val wrapper = wrappers.remove(observer)
            if (wrapper != null) super.removeObserver(wrapper) else super.removeObserver(observer)
        }
    }
}
