/*
 * Registers the headset feature's objects as Koin singletons: the platform AudioManager and one
 * implementation behind each headset interface. Koin builds each one when it is first requested
 * and fills its constructor from the container.
 */
package com.obvidor.immerse.immerse.di

import android.media.AudioManager
import com.obvidor.immerse.immerse.zentanex.controls.HeadsetBatteryInfoSource
import com.obvidor.immerse.immerse.zentanex.controls.HeadsetBatteryInfoSourceImpl
import com.obvidor.immerse.immerse.zentanex.controls.HeadsetControlsInfoSource
import com.obvidor.immerse.immerse.zentanex.controls.HeadsetControlsInfoSourceImpl
import com.obvidor.immerse.immerse.zentanex.controls.HeadsetControlsManager
import com.obvidor.immerse.immerse.zentanex.controls.HeadsetControlsManagerImpl
import com.obvidor.immerse.immerse.zentanex.equalizer.HeadsetEqualizer
import com.obvidor.immerse.immerse.zentanex.equalizer.HeadsetEqualizerImpl
import com.obvidor.immerse.immerse.zentanex.headset.HeadsetManager
import com.obvidor.immerse.immerse.zentanex.headset.HeadsetManagerImpl
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import org.koin.experimental.builder.create

val zentanexModule = module {
    // The !! throws a NullPointerException on first resolution if the service lookup returns null,
    // so dependents never receive a null AudioManager.
    single { androidContext().getSystemService(AudioManager::class.java)!! }

    // create<T>() resolves each constructor parameter of the implementation with get(), so every
    // new constructor argument needs a matching definition in a loaded module.
    single<HeadsetManager>{ create<HeadsetManagerImpl>() }
    single<HeadsetControlsInfoSource> { create<HeadsetControlsInfoSourceImpl>() }
    single<HeadsetBatteryInfoSource> { create<HeadsetBatteryInfoSourceImpl>() }
    single<HeadsetControlsManager> { create<HeadsetControlsManagerImpl>() }

    single<HeadsetEqualizer> { create<HeadsetEqualizerImpl>() }

}
