/*
 * Decodes the frame of a video source at a fixed time into a bitmap and keeps the results in a
 * cache shared by all decoder instances. A lookup keyed by source and time comes first. On a miss,
 * a thumbnail generator is asked for the frame at the sampled size, and the calling thread blocks
 * until the generator's callback delivers the result, which is then cropped and cached.
 */
package ly.img.android.pesdk.backend.decoder

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.LruCache

import androidx.annotation.Keep

import kotlin.math.roundToInt

import ly.img.android.pesdk.backend.decoder.video.VideoThumbnailGenerator
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.ThreadUtils.ThreadSync

/**
 * Thumbnail decoder
 */
@Keep
class VideoThumbnailDecoder(
        context: Context,
        private val source: VideoSource,
        private val time: Long
) : RasterDecoder() {

    private var uiDensity = context.resources.displayMetrics.density

    override fun getDrawable(): Drawable = BitmapDrawable(resources, getBitmap(
            (64 * uiDensity).roundToInt(),
            (64 * uiDensity).roundToInt(),
            true,
            null
    ))

    override fun decodeSize(): ImageSize = source.fetchFormatInfo()?.size ?: ImageSize.ZERO

    override fun decodeAsBitmap(slice: MultiRect?, sampleSize: Int): Bitmap? {
        val inSampleSize = sampleSize.butMin(1)

        // All negative times share the key time -1, so they hit the same cache entry.
        val thumbInfo = ThumbInfo(
                source = source,
                time = if (time < 0) -1 else time
        )

        val cacheBitmap = lruCache[thumbInfo]

        return if (cacheBitmap == null) {
            // The target size is the source size divided by the sample size; for example,
            // 1920x1080 with sample size 2 requests 960x540.
            generate(
                    width = size.width / inSampleSize,
                    height = size.height / inSampleSize
            ).fallbackCrop(area = slice, inSampleSize = inSampleSize).also {
                // Null results are not stored, so a failed generation is attempted again on the
                // next call.
                if (it != null)
                    lruCache.put(thumbInfo, it)
            }
        } else {
            cacheBitmap
        }

    }

    private fun generate(width: Int, height: Int): Bitmap? {
        // The time is passed multiplied by 1000 as timeUs. The generator is released when the use
        // block returns, and waitForJob then blocks until the callback has set the result.
        return ThreadSync<Bitmap?>().let { sync ->
            VideoThumbnailGenerator.acquire().use { generator ->
                generator.requestThumbnail(
                        source = source,
                        timeUs = time * 1_000,
                        targetWidth = width,
                        targetHeight = height,
                        callback = { sync.setResult(it) }
                )
                sync
            }
        }.waitForJob()
    }

    class ThumbInfo(val source: VideoSource, val time: Long) {
        /**
         * Two keys are equal only when both source and time match, and hashCode combines the same
         * two fields, so equal keys hash alike.
         */
        override fun equals(other: Any?): Boolean {
            return source == (other as? ThumbInfo)?.source && time == (other as? ThumbInfo)?.time
        }

        override fun hashCode(): Int {
            var result = source.hashCode()
            result = 31 * result + time.hashCode()
            return result
        }
    }

    companion object {
        private val lruCacheReference = SingletonReference {
            ThumbInfoCache(4)
        }

        val lruCache: LruCache<ThumbInfo, Bitmap> by lruCacheReference
    }
}
