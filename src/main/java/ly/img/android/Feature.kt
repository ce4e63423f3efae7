package ly.img.android

/**
 * Features that a licence can grant.
 */
enum class Feature {
    COMPOSITION
}
