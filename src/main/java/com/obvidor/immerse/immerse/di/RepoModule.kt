/*
 * Registers the app's repositories, helpers and firmware network stack as Koin singletons, each
 * bound to its interface type. Lookups are by type: the Gson instance feeds the Retrofit
 * converter, and Retrofit builds FirmwareService. The remote sources and repositories then get
 * their constructor arguments from the container.
 */
package com.obvidor.immerse.immerse.di

import com.obvidor.immerse.immerse.repo.FilesRepository
import com.obvidor.immerse.immerse.repo.FilesRepositoryImpl
import com.obvidor.immerse.immerse.repo.FirmwareRepository
import com.obvidor.immerse.immerse.repo.FirmwareRepositoryImpl
import com.obvidor.immerse.immerse.repo.local.LocalBitmapRepo
import com.obvidor.immerse.immerse.repo.local.LocalBitmapRepoImpl
import com.obvidor.immerse.immerse.repo.local.SharedDataRepo
import com.obvidor.immerse.immerse.repo.local.SharedDataRepoImpl
import com.obvidor.immerse.immerse.repo.local.VolumeRepo
import com.obvidor.immerse.immerse.repo.local.VolumeRepoImpl
import com.obvidor.immerse.immerse.repo.remote.FileRemoteSource
import com.obvidor.immerse.immerse.repo.remote.FileRemoteSourceImpl
import com.obvidor.immerse.immerse.repo.remote.FirmwareInfoRemoteDataSource
import com.obvidor.immerse.immerse.repo.remote.FirmwareInfoRemoteDataSourceImpl
import com.obvidor.immerse.immerse.repo.remote.FirmwareService
import com.obvidor.immerse.immerse.utils.FileDataSourceHelper
import com.obvidor.immerse.immerse.utils.FileDataSourceHelperImpl
import com.google.gson.GsonBuilder
import org.koin.dsl.module
import org.koin.experimental.builder.create
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

val repoModule = module {
    // The cast registers the singleton under the interface type, so any injection asking for
    // VolumeRepo gets this one VolumeRepoImpl.
    single { create<VolumeRepoImpl>() as VolumeRepo }
    single { create<SharedDataRepoImpl>() as SharedDataRepo }
    single { create<LocalBitmapRepoImpl>() as LocalBitmapRepo }
    single { create<FileDataSourceHelperImpl>() as FileDataSourceHelper }

    // firmware
    single {
        // The plain default Gson instance that get() passes to GsonConverterFactory below.
        GsonBuilder().create()
    }

    single {
        // Retrofit rejects a base URL that does not end with "/". The Koin property comes from
        // assets/koin.properties.
        Retrofit.Builder()
            .baseUrl(getProperty("firmware_base_url"))
            .addConverterFactory(GsonConverterFactory.create(get()))
            .build()
    }

    // Built from the Retrofit singleton, so its calls use the configured base URL and Gson
    // converter.
    single { get<Retrofit>().create(FirmwareService::class.java) }

    single { create<FirmwareInfoRemoteDataSourceImpl>() as FirmwareInfoRemoteDataSource }
    single { create<FileRemoteSourceImpl>() as FileRemoteSource }
    // The dependencies of each create call must be registered in a loaded module, or resolution
    // fails when the singleton is first requested.
    single { create<FirmwareRepositoryImpl>() as FirmwareRepository }
    single { create<FilesRepositoryImpl>() as FilesRepository }
}
