/*
 * Acts as a Koin definition function that builds a GetHeadsetCurrentVersionUseCaseImpl by
 * reflection and returns it as GetHeadsetCurrentVersionUseCase. Construction follows a fixed
 * order: choose a public constructor, resolve its arguments from the scope, then call it with
 * those arguments. When the logger is at DEBUG, the resolving and calling steps are wrapped in
 * ConstructorArgumentsProvider and ConstructorInstanceProvider so each duration in ms can be
 * measured and logged.
 */
package com.obvidor.immerse.immerse.di

import com.obvidor.immerse.immerse.usecases.firmware.GetHeadsetCurrentVersionUseCase
import com.obvidor.immerse.immerse.usecases.firmware.GetHeadsetCurrentVersionUseCaseImpl
import org.koin.core.logger.Level
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.koin.core.time.measureDurationForResult
import org.koin.experimental.builder.createInstance
import org.koin.experimental.builder.getArguments
import org.koin.ext.getFullName

internal object GetHeadsetCurrentVersionUseCaseDefinition : (Scope, DefinitionParameters) -> GetHeadsetCurrentVersionUseCase {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: Scope, parameters: DefinitionParameters): GetHeadsetCurrentVersionUseCase {
        val clazz = GetHeadsetCurrentVersionUseCaseImpl::class
        if (scope.logger.level == Level.DEBUG) {
            scope.logger.debug("!- creating class:${clazz.getFullName()}")
        }

        // Public constructors come back from reflection unsorted, so a class with more than one is
        // built from the first listed; a class without any throws IllegalStateException.
        val constructor: java.lang.reflect.Constructor<*> = (clazz.java.constructors.firstOrNull()
            ?: error("No constructor found for class '${clazz.getFullName()}'"))

        val arguments = if (scope.logger.level == Level.DEBUG) {
            val (result, duration) = measureDurationForResult(ConstructorArgumentsProvider(scope, constructor))
            scope.logger.debug("!- got arguments in $duration ms")
            result
        } else {
            getArguments(constructor, scope)
        }

        // Whichever branch runs, the result is cast to the implementation class before being
        // returned as the interface.
        return (if (scope.logger.level == Level.DEBUG) {
            val (instance, duration) = measureDurationForResult(ConstructorInstanceProvider(arguments, constructor))
            scope.logger.debug("!- created instance in $duration ms")
            instance
        } else {
            createInstance(arguments, constructor)
        } as GetHeadsetCurrentVersionUseCaseImpl)
    }
}
