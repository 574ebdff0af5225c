/*
 * Exposes View visibility as a Boolean property.
 */
package com.obvidor.immerse.immerse.utils

import android.view.View

/**
 * Extensions for working with [View]
 */

var View.visibilityBoolean: Boolean
    get() = this.visibility == View.VISIBLE
    set(value) {
        visibility = if (value) {
            View.VISIBLE
        } else {
            // False hides the view with GONE, freeing its layout space; INVISIBLE also reads back
            // as false.
            View.GONE
        }
    }
