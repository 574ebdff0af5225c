/*
 * Defines a Koin module that registers each screen's fragment and view model, plus the app-wide
 * view model, so they can be injected elsewhere.
 */
package com.obvidor.immerse.immerse.di

import com.obvidor.immerse.immerse.feature.app.AppViewModel
import com.obvidor.immerse.immerse.feature.control.ControlFragment
import com.obvidor.immerse.immerse.feature.control.ControlViewModel
import com.obvidor.immerse.immerse.feature.debug.CommandDebugFragment
import com.obvidor.immerse.immerse.feature.debug.CommandDebugViewModel
import com.obvidor.immerse.immerse.feature.equalizer.EqualizerFragment
import com.obvidor.immerse.immerse.feature.equalizer.EqualizerViewModel
import com.obvidor.immerse.immerse.feature.noconnection.NoHeadsetConnectionFragment
import com.obvidor.immerse.immerse.feature.noconnection.NoHeadsetConnectionViewModel
import com.obvidor.immerse.immerse.feature.settings.SettingsFragment
import com.obvidor.immerse.immerse.feature.settings.SettingsViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import org.koin.experimental.builder.create

/**
 * The experimental create<T>() builder fills each constructor's parameters from definitions
 * already in the Koin graph, so each dependency must be declared in some loaded module.
 */
val featureModule = module {
    // Fragments use factory, so each lookup builds a new instance.
    factory { create<ControlFragment>() }
    // The viewModel definitions go through the Android ViewModel store, so each owner keeps one
    // instance across configuration changes.
    viewModel { create<ControlViewModel>() }
    factory { create<EqualizerFragment>() }
    viewModel { create<EqualizerViewModel>() }
    factory { create<NoHeadsetConnectionFragment>() }
    viewModel { create<NoHeadsetConnectionViewModel>() }
    factory { create<SettingsFragment>() }
    viewModel { create<SettingsViewModel>() }
    factory { create<CommandDebugFragment>() }
    viewModel { create<CommandDebugViewModel>() }

    // app view model
    viewModel { create<AppViewModel>() }
}
