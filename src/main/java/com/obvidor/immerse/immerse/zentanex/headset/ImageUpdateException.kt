/*
 * Keeps its message in str; awaitUpdate raises it for a failed image, and sendUpdate catches it to
 * retry.
 */
package com.obvidor.immerse.immerse.zentanex.headset

class ImageUpdateException(val str: String): RuntimeException(str)
