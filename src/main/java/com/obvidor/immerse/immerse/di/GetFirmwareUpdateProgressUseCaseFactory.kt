/*
 * Provides a Koin definition function that creates GetFirmwareUpdateProgressUseCaseImpl by
 * reflection whenever a GetFirmwareUpdateProgressUseCase is requested. It takes a public
 * constructor, resolves each of its arguments from the scope, and invokes it. At DEBUG level,
 * argument lookup and construction are each timed and logged.
 */
package com.obvidor.immerse.immerse.di

import com.obvidor.immerse.immerse.usecases.firmware.GetFirmwareUpdateProgressUseCase
import com.obvidor.immerse.immerse.usecases.firmware.GetFirmwareUpdateProgressUseCaseImpl
import java.lang.reflect.Constructor
import org.koin.core.logger.Level
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.koin.core.time.measureDurationForResult
import org.koin.experimental.builder.createInstance
import org.koin.experimental.builder.getArguments
import org.koin.ext.getFullName

// Builds the implementation through its first public constructor, resolving the arguments from the scope.
internal object GetFirmwareUpdateProgressUseCaseFactory : Function2<Scope, DefinitionParameters,
    GetFirmwareUpdateProgressUseCase> {
  /**
   * Each call creates a fresh instance, and nothing is remembered between calls.
   */
  override operator fun invoke(scope: Scope, it: DefinitionParameters):
      GetFirmwareUpdateProgressUseCase {
    val clazz = GetFirmwareUpdateProgressUseCaseImpl::class
    // The level is checked first so the message string is built only when it will be logged.
    if (scope.logger.level == Level.DEBUG)
        scope.logger.debug("!- creating class:${clazz.getFullName()}")
    // An empty public-constructor array ends creation here with an IllegalStateException carrying
    // the full class name.
    val constructor: Constructor<out Any> = clazz.java.constructors.firstOrNull()
        ?: throw IllegalStateException("No constructor found for class '${clazz.getFullName()}'")
    // measureDurationForResult returns the block's result paired with its duration, and only the
    // result is kept as the arguments.
    val arguments: Array<Any> =
        if (scope.logger.level == Level.DEBUG) { val (r, t) =
        measureDurationForResult { getArguments(constructor,
            scope) } ; scope.logger.debug("!- got arguments in $t ms") ; r
        } else getArguments(constructor, scope)
    return if (scope.logger.level == Level.DEBUG) { val (r, t) =
        measureDurationForResult { createInstance(arguments,
            constructor) }
      // Construction is timed separately from argument lookup, so the two log lines show where
      // time was spent.
      ; scope.logger.debug("!- created instance in $t ms") ; r as GetFirmwareUpdateProgressUseCaseImpl
    } else createInstance(arguments, constructor) as GetFirmwareUpdateProgressUseCaseImpl
  }
}
