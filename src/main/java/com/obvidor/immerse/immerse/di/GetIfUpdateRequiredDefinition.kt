/*
 * Supplies Koin with a GetIfUpdateRequiredUseCaseImpl, exposed as GetIfUpdateRequiredUseCase. A
 * call to invoke goes through three steps in order: pick the first public constructor, fetch its
 * arguments from the given scope, and instantiate the class reflectively with them. Each step
 * depends on the previous one. The level check repeats before every logging point, and only DEBUG
 * adds timing around the argument and instance steps.
 */
package com.obvidor.immerse.immerse.di

import com.obvidor.immerse.immerse.usecases.firmware.GetIfUpdateRequiredUseCase
import com.obvidor.immerse.immerse.usecases.firmware.GetIfUpdateRequiredUseCaseImpl
import org.koin.core.logger.Level
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.koin.core.time.measureDurationForResult
import org.koin.experimental.builder.createInstance
import org.koin.experimental.builder.getArguments
import org.koin.ext.getFullName
import java.lang.reflect.Constructor
import kotlin.reflect.KClass

internal object GetIfUpdateRequiredDefinition :
    Function2<Scope, DefinitionParameters, GetIfUpdateRequiredUseCase> {
    override operator fun invoke(_scope: Scope, it: DefinitionParameters): GetIfUpdateRequiredUseCase {
        val kClass: KClass<GetIfUpdateRequiredUseCaseImpl> = GetIfUpdateRequiredUseCaseImpl::class
        if (_scope.logger.level == Level.DEBUG) {
            _scope.logger.debug("!- creating class:" + kClass.getFullName())
        }
        // Only public constructors are returned, so if the implementation exposes none the array
        // is empty and the IllegalStateException below is thrown.
        val constructors: Array<Constructor<GetIfUpdateRequiredUseCaseImpl>> =
            kClass.java.getConstructors() as Array<Constructor<GetIfUpdateRequiredUseCaseImpl>>
        val constructor: Constructor<GetIfUpdateRequiredUseCaseImpl>? = constructors.firstOrNull()
        if (constructor == null) {
            throw IllegalStateException("No constructor found for class '${kClass.getFullName()}'")
        }
        // Every parameter of the chosen constructor must have a matching definition in the scope,
        // because each is looked up here before instantiation.
        val args: Array<Any> = if (_scope.logger.level == Level.DEBUG) {
            // Log out time for getting arguments
            val (v, d) = measureDurationForResult {
                getArguments(constructor, _scope)
            }
            _scope.logger.debug("!- got arguments in $d ms")
            v
        } else getArguments(constructor, _scope)

        // Log out time for instance creation
        val instance: GetIfUpdateRequiredUseCaseImpl = if (_scope.logger.level == Level.DEBUG) {
            val (v, d) = measureDurationForResult {
                // The cast is needed because createInstance returns a general object; the
                // constructor's class guarantees the actual type.
                createInstance(args, constructor) as GetIfUpdateRequiredUseCaseImpl
            };
            _scope.logger.debug("!- created instance in $d ms");v
        } else createInstance(args, constructor) as GetIfUpdateRequiredUseCaseImpl
        return instance
    }

}
