/*
 * Provides a Koin definition function that creates UpdateHeadsetFirmwareUseCaseImpl by reflection
 * whenever an UpdateHeadsetFirmwareUseCase is requested. It selects a public constructor, resolves
 * each parameter from the scope, and invokes it. At DEBUG level, argument lookup and construction
 * are timed and logged separately.
 */
package com.obvidor.immerse.immerse.di

import com.obvidor.immerse.immerse.usecases.firmware.UpdateHeadsetFirmwareUseCase
import com.obvidor.immerse.immerse.usecases.firmware.UpdateHeadsetFirmwareUseCaseImpl
import java.lang.reflect.Constructor
import org.koin.core.logger.Level
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.koin.core.time.measureDurationForResult
import org.koin.experimental.builder.createInstance
import org.koin.experimental.builder.getArguments
import org.koin.ext.getFullName

// Builds the implementation through its first public constructor, resolving the arguments from the scope.
internal object UpdateHeadsetFirmwareUseCaseFactory : Function2<Scope,
    DefinitionParameters, UpdateHeadsetFirmwareUseCase> {
  /**
   * Each call yields a fresh instance, and nothing is shared between calls.
   */
  override operator fun invoke(scope: Scope, it: DefinitionParameters): UpdateHeadsetFirmwareUseCase {
    val clazz = UpdateHeadsetFirmwareUseCaseImpl::class
    if (scope.logger.level == Level.DEBUG)
        scope.logger.debug("!- creating class:${clazz.getFullName()}")
    // Reflection returns only public constructors, and an empty result is reported as an
    // IllegalStateException naming the class.
    val constructor: Constructor<out Any> = clazz.java.constructors.firstOrNull()
        ?: throw IllegalStateException("No constructor found for class '${clazz.getFullName()}'")
    // The timed and untimed branches call getArguments identically, and the pair's duration is
    // used only for the log line.
    val arguments: Array<Any> =
        if (scope.logger.level == Level.DEBUG) { val (r, t) =
        measureDurationForResult { getArguments(constructor,
            scope) } ; scope.logger.debug("!- got arguments in $t ms") ; r
        } else getArguments(constructor, scope)
    // createInstance passes the resolved arguments to the constructor in order and returns Any, so
    // the result is cast back to the implementation.
    return if (scope.logger.level == Level.DEBUG) { val (r, t) =
        measureDurationForResult { createInstance(arguments,
            constructor) }
      ; scope.logger.debug("!- created instance in $t ms") ; r as UpdateHeadsetFirmwareUseCaseImpl
    } else createInstance(arguments, constructor) as UpdateHeadsetFirmwareUseCaseImpl
  }
}
