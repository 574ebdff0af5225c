package com.obvidor.immerse.immerse.di

import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.test.check.checkModules
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KoinModulesTest {

    /**
     * App has started Koin with its modules; every definition, and each constructor that
     * create<>() fills, must resolve from them.
     */
    @Test
    fun graphResolves() {
        GlobalContext.get().checkModules()
    }
}
