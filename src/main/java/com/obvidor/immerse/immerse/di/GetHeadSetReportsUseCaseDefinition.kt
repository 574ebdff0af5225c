/*
 * Creates GetHeadSetReportsUseCaseImpl for Koin by reflection. invoke takes a public constructor,
 * resolves values for its parameters from the scope with getArguments, then calls the constructor
 * through createInstance. When the scope logger is at DEBUG level, each of these two steps is
 * timed and logged.
 */
package com.obvidor.immerse.immerse.di

import com.obvidor.immerse.immerse.usecases.headset.GetHeadSetReportsUseCase
import com.obvidor.immerse.immerse.usecases.headset.GetHeadSetReportsUseCaseImpl
import kotlin.Function2
import org.koin.core.logger.Level
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.koin.core.time.measureDurationForResult
import org.koin.experimental.builder.createInstance
import org.koin.experimental.builder.getArguments
import org.koin.ext.getFullName

internal object GetHeadSetReportsUseCaseDefinition : Function2<Scope, DefinitionParameters, GetHeadSetReportsUseCase> {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): GetHeadSetReportsUseCase {
        val clazz = GetHeadSetReportsUseCaseImpl::class
        if (scope.logger.level == Level.DEBUG) {
            scope.logger.debug("!- creating class:${clazz.getFullName()}")
        }
        val type = clazz.java
        // Class.constructors holds only public constructors, so an Impl without one fails here
        // with IllegalStateException before any dependency is looked up.
        val constructor = type.constructors.firstOrNull() ?: throw IllegalStateException("No constructor found for class '${clazz.getFullName()}'")
        val args = if (scope.logger.level == Level.DEBUG) {
            measureDurationForResult {
                getArguments(constructor, scope)
            }.let {
                // The measured pair holds the block's result first and the elapsed milliseconds
                // second, so the duration is logged and the result is kept.
                scope.logger.debug("!- got arguments in ${it.second} ms")
                it.first
            }
        } else {
            getArguments(constructor, scope)
        }
        val instance = if (scope.logger.level == Level.DEBUG) {
            measureDurationForResult {
                createInstance(args, constructor)
            }.let {
                scope.logger.debug("!- created instance in ${it.second} ms")
                it.first
            }
        } else {
            createInstance(args, constructor)
        }
        // The instance comes from the Impl's own constructor, so this cast holds and the object is
        // returned as the use case interface.
        return instance as GetHeadSetReportsUseCaseImpl
    }
}
