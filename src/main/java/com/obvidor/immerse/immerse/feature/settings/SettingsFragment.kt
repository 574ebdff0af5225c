package com.obvidor.immerse.immerse.feature.settings

//TODO: Make these translatable
private val autoShutDownUIValues = arrayOf("5min" to 5, "10min" to 10, "15min" to 15, "30min" to 30, "45min" to
        45, "1h" to 60, "1.5h" to 90, "2h" to 120, "4h" to 240, "6h" to 360, "Never" to 0)

/**
 * Maps minutes to a position in autoShutDownUIValues, so 30 gives 3 and 0 ("Never") gives 10.
 */
private fun getProgressUiFromValue(autoShutDownMin:Int):Int{
    //Fall back to the first entry when nothing matches
    autoShutDownUIValues.forEachIndexed { index, pair ->
        if (pair.second == autoShutDownMin) return index
    }
    // An unlisted value such as 20 shows as "5min".
    return 0
}
