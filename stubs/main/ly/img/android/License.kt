package ly.img.android

/**
 * Stand-in for the licence that the SDK's owner issues. No key can be had here, so it grants no
 * feature, ever.
 */
object License {
    @Suppress("UNUSED_PARAMETER")
    fun hasFeature(feature: Feature): Boolean = false
}
