/*
 * Registers the headset and firmware use cases with Koin as singletons. Each single is built on
 * its first request and reused after that. Each entry passes a definition function, and that
 * function's return type is the type the instance is bound to.
 */
package com.obvidor.immerse.immerse.di

import com.obvidor.immerse.immerse.usecases.headset.SendCommandHeadsetUseCase
import com.obvidor.immerse.immerse.usecases.headset.SendCommandHeadsetUseCaseImpl
import org.koin.dsl.module
import org.koin.experimental.builder.create

// UseCases module
val useCasesModule = module {
    // These use reflective definitions that pick the class's first public constructor and
    // resolve its parameters from the scope.
    single(definition = ResetHeadsetConnectionDefinition)
    // Passing the object itself as the definition means Koin calls its invoke, which runs once per
    // singleton.
    single(definition = CheckIfUpdateAvailableDefinition)
    single(definition = GetIfUpdateRequiredDefinition)
    single(definition = GetFirmwareInfoUseCaseDefinition)
    single(definition = GetHeadSetReportsUseCaseDefinition)
    single(definition = GetHeadsetBatteryLevelUseCaseDefinition)
    single(definition = GetHeadsetCurrentVersionUseCaseDefinition)
    single(definition = GetHeadsetErrorsUseCaseDefinition)
    single(definition = GetHeadsetStatusUseCaseDefinition)
    single(definition = GetPhoneBatteryLevelUseCaseDefinition)
    single(definition = StopHeadsetInfoPollingUseCaseDefinition)
    single(definition = GetAutoShutDownUseCaseFactory)
    single(definition = GetFirmwareUpdateProgressUseCaseFactory)
    single(definition = SetAutoShutDownUseCaseFactory)
    single(definition = UpdateHeadsetFirmwareUseCaseFactory)

    // create resolves the constructor arguments of SendCommandHeadsetUseCaseImpl from the scope.
    // The cast binds the singleton to the SendCommandHeadsetUseCase interface instead of the
    // implementation type.
    single { create<SendCommandHeadsetUseCaseImpl>() as SendCommandHeadsetUseCase }
}
