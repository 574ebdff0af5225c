/*
 * Provides a Koin definition function that creates GetAutoShutDownUseCaseImpl by reflection
 * whenever a GetAutoShutDownUseCase is requested. It picks a constructor, resolves that
 * constructor's arguments, then invokes it, and at DEBUG level it also times and logs the last two
 * steps.
 */
package com.obvidor.immerse.immerse.di

import com.obvidor.immerse.immerse.usecases.headset.GetAutoShutDownUseCase
import com.obvidor.immerse.immerse.usecases.headset.GetAutoShutDownUseCaseImpl
import java.lang.reflect.Constructor
import org.koin.core.logger.Level
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.koin.core.time.measureDurationForResult
import org.koin.experimental.builder.createInstance
import org.koin.experimental.builder.getArguments
import org.koin.ext.getFullName

// Builds the implementation through its first public constructor, resolving the arguments from the scope.
internal object GetAutoShutDownUseCaseFactory : Function2<Scope, DefinitionParameters, GetAutoShutDownUseCase> {
  /**
   * Each call builds a new instance, and this object keeps no state between calls.
   */
  public override operator fun invoke(scope: Scope, it: DefinitionParameters): GetAutoShutDownUseCase {
    val clazz = GetAutoShutDownUseCaseImpl::class
    if (scope.logger.level == Level.DEBUG) scope.logger.debug("!- creating class:${clazz.getFullName()}")
    // Reflection lists only public constructors, so a class without one leaves the array empty and
    // the exception names the class.
    val constructor: Constructor<out Any> = clazz.java.constructors.firstOrNull() ?: throw IllegalStateException("No constructor found for class '${clazz.getFullName()}'")
    // Both branches produce the same array, so the log level changes only the logging, never what
    // is injected.
    val arguments: Array<Any> =
    if (scope.logger.level == Level.DEBUG) {
      val (r, t) = measureDurationForResult{ getArguments(constructor,scope) }
      scope.logger.debug("!- got arguments in $t ms")
      r
    } else getArguments(constructor,scope)
    return if (scope.logger.level == Level.DEBUG) {
      val (r, t) = measureDurationForResult{ createInstance(arguments, constructor) }
      scope.logger.debug("!- created instance in $t ms")
      // createInstance returns Any, so the cast restores the implementation type, which is then
      // returned as the interface.
      r as GetAutoShutDownUseCaseImpl
    } else createInstance(arguments, constructor) as GetAutoShutDownUseCaseImpl
  }
}
