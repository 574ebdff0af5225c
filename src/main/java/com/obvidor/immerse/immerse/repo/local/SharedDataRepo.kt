package com.obvidor.immerse.immerse.repo.local

/**
 * Persisted app settings: user email, selected background path, battery level and a source-mix
 * flag.
 */
interface SharedDataRepo {
    var userEmail: String
    var selectedBackgroundPath: String
    var batteryLevel: Int
    var selectedSourceMix: Boolean
}
