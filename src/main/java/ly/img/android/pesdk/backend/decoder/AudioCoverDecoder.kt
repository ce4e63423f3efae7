/*
 * Exposes the cover image stored in an audio source's metadata as a raster image. The bitmap and
 * its size are both read from the source's metadata on each call. A missing cover yields a null
 * bitmap and a zero size. The slice and sample size arguments are ignored.
 */
package ly.img.android.pesdk.backend.decoder

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import androidx.annotation.Keep

import kotlin.jvm.JvmField
import kotlin.math.roundToInt

import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect

/**
 * AudioCoverDecoder to get the audio background cover from an Audio source.
 */
@Keep
class AudioCoverDecoder(context: Context, private val source: AudioSource) : RasterDecoder() {

    private var uiDensity = context.resources.displayMetrics.density

    override fun decodeAsBitmap(slice: MultiRect?, sampleSize: Int): Bitmap? {
        return source.fetchMetadata().cover
    }

    override fun decodeSize(): ImageSize {
        return source.fetchMetadata().cover?.let { cover ->
            ImageSize(cover.width, cover.height)
        } ?: ImageSize.ZERO
    }

    /**
     * The side length is DRAWABLE_SIZE_IN_DP times the screen density, rounded; for example, 64 at
     * density 2.625 gives a 168 by 168 pixel request.
     */
    override fun getDrawable(): Drawable = BitmapDrawable(resources, getBitmap(
            (DRAWABLE_SIZE_IN_DP * uiDensity).roundToInt(),
            (DRAWABLE_SIZE_IN_DP * uiDensity).roundToInt(),
            true,
            null
    ))

    companion object {
        /**
         * Drawable size in Density independent pixels.
         * The final size about this times the density size.
         */
        @JvmField
        var DRAWABLE_SIZE_IN_DP = 64
    }
}
