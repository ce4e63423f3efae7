package ly.img.android.pesdk.backend.decoder

import android.graphics.Bitmap
import android.util.LruCache

/**
 * Defines the size of the cache for the [ly.img.android.pesdk.backend.decoder.VideoThumbnailDecoder]
 *
 * @param maxSize The max memory size in bytes, as measured by the sizeOf function below.
 */
internal class ThumbInfoCache(maxSize: Int) : LruCache<VideoThumbnailDecoder.ThumbInfo, Bitmap>(maxSize) {
    /**
     * Returns the size of the entry for [key] and [value] in user-defined units.
     *
     * @return The size of the entry in the same units as [maxSize].
     */
    override fun sizeOf(key: VideoThumbnailDecoder.ThumbInfo?, value: Bitmap?): Int {
        // Counts 4 bytes per pixel, so a 480x270 bitmap counts 518400. A null bitmap counts 0.
        return value?.let { it.width * it.height * 4 } ?: 0
    }
}
