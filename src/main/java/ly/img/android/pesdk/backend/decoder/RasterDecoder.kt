package ly.img.android.pesdk.backend.decoder

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import kotlin.math.roundToInt
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect

/**
 * Decodes an image at a power of two fraction of its full size.
 */
abstract class RasterDecoder {

    /** No Context is handed in, so the drawables take the system's resources. */
    protected val resources: Resources
        get() = Resources.getSystem()

    /** The full size, read once. */
    val size: ImageSize by lazy { decodeSize() }

    abstract fun decodeAsBitmap(slice: MultiRect?, sampleSize: Int): Bitmap?

    abstract fun decodeSize(): ImageSize

    abstract fun getDrawable(): Drawable

    /**
     * Decodes with the largest sample size that keeps the image at least [width] x [height], or,
     * when [atLeastSize] is false, the smallest one that makes it fit inside.
     */
    fun getBitmap(width: Int, height: Int, atLeastSize: Boolean, slice: MultiRect?): Bitmap? {
        var sampleSize = 1
        if (atLeastSize) {
            while (size.width / (sampleSize * 2) >= width && size.height / (sampleSize * 2) >= height) sampleSize *= 2
        } else {
            while (size.width / sampleSize > width || size.height / sampleSize > height) sampleSize *= 2
        }
        return decodeAsBitmap(slice, sampleSize)
    }

    /**
     * Crops a bitmap decoded at [inSampleSize] to the slice, given in full size pixels; without a
     * slice it is returned as is.
     */
    protected fun Bitmap?.fallbackCrop(area: MultiRect?, inSampleSize: Int): Bitmap? {
        if (this == null || area == null) return this
        val left = (area.left / inSampleSize).roundToInt().coerceIn(0, width - 1)
        val top = (area.top / inSampleSize).roundToInt().coerceIn(0, height - 1)
        val right = (area.right / inSampleSize).roundToInt().coerceIn(left + 1, width)
        val bottom = (area.bottom / inSampleSize).roundToInt().coerceIn(top + 1, height)
        return Bitmap.createBitmap(this, left, top, right - left, bottom - top)
    }
}
