/*
 * Holds the state of one image: the image set, flash address and ImageType fixed at construction,
 * a version stored by set(), and the image bytes stored by putImage().
 */
package com.zentanex.audiomanager

//==================================================================
// AV35xx Audio DSP image metadata class definition
//==================================================================
class ImageMetadata (imageSet: Byte, addr: Int, imgType: ImageType) {
    var leastCount = 0
    var currCount  = 0
    var imageSet:  Byte = 0
    var address    = 0
    var version    = 0
    var imageType  = ImageType.None

    var image: ByteArray? = null

    init {
        this.imageSet = imageSet
        this.address = addr
        this.imageType = imgType
        // Starts as an empty array rather than null. putImage later stores the caller's array
        // itself, not a copy.
        image = ByteArray(0)
    }

    fun set(version: Int) {
        this.version = version
    }

    fun putImage(data: ByteArray) {
        image = data
    }

}
