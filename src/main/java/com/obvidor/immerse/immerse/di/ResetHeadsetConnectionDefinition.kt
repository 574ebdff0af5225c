/*
 * Creates ResetHeadsetConnectionUseCaseImpl instances for the Koin container and hands them back
 * as ResetHeadsetConnectionUseCase. The work runs in a fixed order: read the class's public
 * constructors, keep the first, gather its arguments from the scope, then invoke it. Debug logging
 * wraps the last two steps in measureDurationForResult so their durations in milliseconds reach
 * the scope's logger. Without DEBUG, only the plain calls run.
 */
package com.obvidor.immerse.immerse.di

import com.obvidor.immerse.immerse.usecases.headset.ResetHeadsetConnectionUseCase
import com.obvidor.immerse.immerse.usecases.headset.ResetHeadsetConnectionUseCaseImpl
import org.koin.core.logger.Level
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.koin.core.time.measureDurationForResult
import org.koin.experimental.builder.createInstance
import org.koin.experimental.builder.getArguments
import org.koin.ext.getFullName
import java.lang.reflect.Constructor
import kotlin.reflect.KClass

internal object ResetHeadsetConnectionDefinition : Function2<Scope, DefinitionParameters, ResetHeadsetConnectionUseCase> {
    override operator fun invoke(_scope:Scope, it:DefinitionParameters): ResetHeadsetConnectionUseCase {
        val kClass: KClass<ResetHeadsetConnectionUseCaseImpl> = ResetHeadsetConnectionUseCaseImpl::class
        if (_scope.logger.level == Level.DEBUG) {
            _scope.logger.debug("!- creating class:" + kClass.getFullName())
        }
        // A class exposing no public constructor yields an empty array here, and firstOrNull then
        // gives null.
        val constructors: Array<Constructor<ResetHeadsetConnectionUseCaseImpl>> =
            kClass.java.getConstructors() as Array<Constructor<ResetHeadsetConnectionUseCaseImpl>>
        val constructor: Constructor<ResetHeadsetConnectionUseCaseImpl>? = constructors.firstOrNull()
        if(constructor == null) {
        throw IllegalStateException("No constructor found for class '${kClass.getFullName()}'")
        }
        // The arguments come from the passed scope, so dependencies resolve against the same scope
        // that asked for this use case.
        val args: Array<Any> = if (_scope.logger.level == Level.DEBUG) {
            // Log out time for getting arguments
            val (v, d) = measureDurationForResult {
            getArguments(constructor, _scope)
        }
            _scope.logger.debug("!- got arguments in $d ms")
            v
        }
        else getArguments(constructor, _scope)

        // Log out time for instance creation
        val instance: ResetHeadsetConnectionUseCaseImpl = if (_scope.logger.level == Level.DEBUG) {
            // The pair holds the created object and its creation time; only the time is logged,
            // and the object becomes the result.
            val (v, d) = measureDurationForResult {
                createInstance(args, constructor) as ResetHeadsetConnectionUseCaseImpl
            };_scope.logger.debug("!- created instance in $d ms");v
        }
        else createInstance(args, constructor) as ResetHeadsetConnectionUseCaseImpl
        return instance
    }

}
