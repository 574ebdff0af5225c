package com.obvidor.immerse.immerse.utils

import androidx.viewpager2.widget.ViewPager2

/**
 * Scrolls ViewPager to the next item
 */
fun ViewPager2.next() {
    // ViewPager2 clamps the index, so calling this on the last page leaves it there.
    currentItem += 1
}
