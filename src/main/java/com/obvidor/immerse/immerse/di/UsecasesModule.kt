package com.obvidor.immerse.immerse.di

import org.koin.dsl.module

// UseCases module
val useCasesModule = module {
    // Each single is created once per Koin container and shared; the cast registers it under the
    // interface type, so callers must ask for the interface, not the Impl.
    single { UpdateConnectedStatusUseCaseImpl() as UpdateConnectedStatusUseCase }
    single { InitializeConnectionTrackerUseCaseImpl() as InitializeConnectionTrackerUseCase }
    single(definition = ResetHeadsetConnectionDefinition)
    single { ResetApplicationUseCaseImpl() as ResetApplicationUseCase }
    single { ResetAllHeadsetConnectionUseCaseImpl() as ResetAllHeadsetConnectionUseCase }

    // These two use reflective definitions that pick the class's first public constructor and
    // resolve its parameters from the scope.
    single(definition = CheckIfUpdateAvailableDefinition)
    single(definition = GetIfUpdateRequiredDefinition)

    // get() resolves the one constructor argument from the container, so its type must be
    // registered in a loaded module.
    single { GetAllHeadsetIdsUseCaseImpl(get()) as GetAllHeadsetIdsUseCase }
    single { GetIndicatorsForIdUseCaseImpl(get()) as GetIndicatorsForIdUseCase }
    single { GetAverageIndicatorsForAllUseCaseImpl(get()) as GetAverageIndicatorsForAllUseCase }
    single { GetSummaryDataForAllUseCaseImpl(get()) as GetSummaryDataForAllUseCase }
}
