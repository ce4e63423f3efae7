package ly.img.android.pesdk.backend.model

data class ImageSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val ZERO = ImageSize(0, 0)
    }
}
