/*
 * Provides a Koin definition function that creates SetAutoShutDownUseCaseImpl by reflection
 * whenever a SetAutoShutDownUseCase is requested. It chooses a constructor, resolves its
 * arguments, and invokes it, and at DEBUG level it also times and logs the last two steps.
 */
package com.obvidor.immerse.immerse.di

import com.obvidor.immerse.immerse.usecases.headset.SetAutoShutDownUseCase
import com.obvidor.immerse.immerse.usecases.headset.SetAutoShutDownUseCaseImpl
import java.lang.reflect.Constructor
import org.koin.core.logger.Level
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.koin.core.time.measureDurationForResult
import org.koin.experimental.builder.createInstance
import org.koin.experimental.builder.getArguments
import org.koin.ext.getFullName

// Builds the implementation through its first public constructor, resolving the arguments from the scope.
internal object SetAutoShutDownUseCaseFactory : Function2<Scope, DefinitionParameters, SetAutoShutDownUseCase> {
  /**
   * Each call returns a newly built instance, and this object holds no state.
   */
  public override operator fun invoke(scope: Scope, it: DefinitionParameters): SetAutoShutDownUseCase {
    val clazz = SetAutoShutDownUseCaseImpl::class
    if (scope.logger.level == Level.DEBUG) scope.logger.debug("!- creating class:${clazz.getFullName()}")
    // Only public constructors are listed, so if there are none the throw stops creation and
    // reports the class.
    val constructor: Constructor<out Any> = clazz.java.constructors.firstOrNull() ?: throw IllegalStateException("No constructor found for class '${clazz.getFullName()}'")
    // The DEBUG branch only wraps the same lookup in a timer, so the injected arguments do not
    // depend on the log level.
    val arguments: Array<Any> =
    if (scope.logger.level == Level.DEBUG) {
      val (r, t) = measureDurationForResult{ getArguments(constructor,scope) }
      scope.logger.debug("!- got arguments in $t ms")
      r
    } else getArguments(constructor,scope)
    return if (scope.logger.level == Level.DEBUG) {
      val (r, t) = measureDurationForResult{ createInstance(arguments, constructor) }
      scope.logger.debug("!- created instance in $t ms")
      // The cast turns the Any from createInstance back into the implementation, which is handed
      // out as the interface.
      r as SetAutoShutDownUseCaseImpl
    } else createInstance(arguments, constructor) as SetAutoShutDownUseCaseImpl
  }
}
