package ly.img.android.pesdk.backend.decoder.video

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import java.io.Closeable
import java.util.concurrent.Executors
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.decoder.mediaPath

/**
 * Reads video frames with MediaMetadataRetriever on its own thread.
 */
class VideoThumbnailGenerator private constructor() : Closeable {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "VideoThumbnailGenerator").apply { isDaemon = true } }

    fun requestThumbnail(source: VideoSource, timeUs: Long, targetWidth: Int, targetHeight: Int, callback: (Bitmap?) -> Unit) {
        executor.execute {
            callback(
                try {
                    MediaMetadataRetriever().use {
                        it.setDataSource(source.sourceAsUri.mediaPath)
                        it.getScaledFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, targetWidth, targetHeight)
                    }
                } catch (e: RuntimeException) {
                    null
                }
            )
        }
    }

    /** Requests made before still call back; then the thread ends. */
    override fun close() = executor.shutdown()

    companion object {
        @JvmStatic
        fun acquire() = VideoThumbnailGenerator()
    }
}
