/*
 * Wraps Koin's createInstance for a fixed argument array and constructor as a no-argument
 * function, so the call can be timed.
 */
package com.obvidor.immerse.immerse.di

import org.koin.experimental.builder.createInstance
import java.lang.reflect.Constructor

/**
 * Invoker of [createInstance]
 */
internal class ConstructorInstanceProvider(private val args: Array<Any>, private val constructor: Constructor<*>) : () -> Any? {
    override operator fun invoke(): Any? = createInstance(args, constructor)
}
