package ly.img.android.pesdk.backend.model.constant

/**
 * How a settings value is brought back when a state reverts.
 */
enum class RevertStrategy {
    NONE
}
