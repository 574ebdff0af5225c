/*
 * Selects which thumbnail LiveData getBackgroundBitmapObserver returns.
 */
package com.obvidor.immerse.immerse.feature.app

enum class UpdateBackgroundBtnId {
    BUTTON_FIRST, BUTTON_SECOND, BUTTON_THIRD
}
