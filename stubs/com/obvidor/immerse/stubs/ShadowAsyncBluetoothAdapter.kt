package com.obvidor.immerse.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter

/**
 * Part of the headset stand-in (not app code): Robolectric's BluetoothAdapter, changed in one
 * point to behave as Android does. On a phone getProfileProxy returns before the profile service
 * is bound, and the listener gets the proxy later on the main thread; Robolectric calls it before
 * returning, which would run the app's whole connect inside its own connect call. Registered for
 * all tests in src/test/resources/robolectric.properties.
 */
@Implements(BluetoothAdapter::class)
class ShadowAsyncBluetoothAdapter : ShadowBluetoothAdapter() {

    @Implementation
    override fun getProfileProxy(context: Context?, listener: BluetoothProfile.ServiceListener?, profile: Int): Boolean {
        if (!hasActiveProfileProxy(profile)) return super.getProfileProxy(context, listener, profile)
        Handler(Looper.getMainLooper()).post { super.getProfileProxy(context, listener, profile) }
        return true
    }
}
