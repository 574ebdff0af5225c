/*
 * Builds a CheckIfUpdateAvailableUseCaseImpl for Koin and returns it typed as
 * CheckIfUpdateAvailableUseCase. Koin calls invoke with a scope. It takes the class's first public
 * constructor, resolves one argument per parameter from that scope, then calls the constructor
 * reflectively. At DEBUG level it also logs the class name and how long each of the two steps
 * took; at other levels the same steps run untimed.
 */
package com.obvidor.immerse.immerse.di

import com.obvidor.immerse.immerse.usecases.firmware.CheckIfUpdateAvailableUseCase
import com.obvidor.immerse.immerse.usecases.firmware.CheckIfUpdateAvailableUseCaseImpl
import org.koin.core.logger.Level
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.koin.core.time.measureDurationForResult
import org.koin.experimental.builder.createInstance
import org.koin.experimental.builder.getArguments
import org.koin.ext.getFullName
import java.lang.reflect.Constructor
import kotlin.reflect.KClass

internal object CheckIfUpdateAvailableDefinition :
    Function2<Scope, DefinitionParameters, CheckIfUpdateAvailableUseCase> {
    /**
     * The declared return type is the interface, so a request for CheckIfUpdateAvailableUseCase is
     * served by this implementation.
     */
    override operator fun invoke(_scope: Scope, it: DefinitionParameters): CheckIfUpdateAvailableUseCase {
        val kClass: KClass<CheckIfUpdateAvailableUseCaseImpl> = CheckIfUpdateAvailableUseCaseImpl::class
        if (_scope.logger.level == Level.DEBUG) {
            _scope.logger.debug("!- creating class:" + kClass.getFullName())
        }
        // getConstructors lists public constructors only, so a class with none gives an empty
        // array and reaches the throw below.
        val constructors: Array<Constructor<CheckIfUpdateAvailableUseCaseImpl>> =
            kClass.java.getConstructors() as Array<Constructor<CheckIfUpdateAvailableUseCaseImpl>>
        val constructor: Constructor<CheckIfUpdateAvailableUseCaseImpl>? = constructors.firstOrNull()
        if (constructor == null) {
            throw IllegalStateException("No constructor found for class '${kClass.getFullName()}'")
        }
        // Arguments are resolved before the constructor runs, so a dependency the scope cannot
        // supply stops creation here.
        val args: Array<Any> = if (_scope.logger.level == Level.DEBUG) {
            // Log out time for getting arguments
            val (v, d) = measureDurationForResult {
                getArguments(constructor, _scope)
            }
            _scope.logger.debug("!- got arguments in $d ms")
            v
        } else getArguments(constructor, _scope)

        // Log out time for instance creation
        val instance: CheckIfUpdateAvailableUseCaseImpl = if (_scope.logger.level == Level.DEBUG) {
            // measureDurationForResult pairs the block's result with the elapsed milliseconds,
            // destructured into v and d.
            val (v, d) = measureDurationForResult {
                createInstance(args, constructor) as CheckIfUpdateAvailableUseCaseImpl
            };
            _scope.logger.debug("!- created instance in $d ms");v
        } else createInstance(args, constructor) as CheckIfUpdateAvailableUseCaseImpl
        return instance
    }


}
