/*
 * Carries SOMETHING_WENT_WRONG_NEED_RESET; sendUpdate throws it when UpdateImage is rejected,
 * which ends the update.
 */
package com.obvidor.immerse.immerse.zentanex.headset

class HeadsetNeedReloadException : RuntimeException(SOMETHING_WENT_WRONG_NEED_RESET)
