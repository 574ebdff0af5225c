package com.obvidor.immerse.immerse

import android.app.Application
import com.obvidor.immerse.immerse.di.zentanexModule
import com.obvidor.immerse.immerse.di.featureModule
import com.obvidor.immerse.immerse.di.repoModule
import com.obvidor.immerse.immerse.di.useCasesModule
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.fragment.koin.fragmentFactory
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

/**
 * Application entry point; Koin must be started here so every component resolved later finds its
 * modules already registered.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Koin is global to the process: a second Application in the same process (as test hosts
        // create) would otherwise find it already started.
        stopKoin()
        startKoin {
            androidContext(this@App)
            // Lets Koin build fragments, so fragment constructors can take injected dependencies.
            fragmentFactory()
            modules(
                listOf(
                    featureModule,
                    repoModule,
                    zentanexModule,
                    useCasesModule
                )
            )
        }
    }
}
