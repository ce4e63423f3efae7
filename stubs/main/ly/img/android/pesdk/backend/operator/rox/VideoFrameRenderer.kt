package ly.img.android.pesdk.backend.operator.rox

import java.util.concurrent.CopyOnWriteArrayList
import ly.img.android.pesdk.backend.decoder.VideoSource

/**
 * Stand-in for the renderer and the exporter, which are not part of this project: it keeps each
 * frame it is handed (the source and the time inside it). The exporter's frame rate is fixed.
 */
class VideoFrameRenderer {
    val frames = CopyOnWriteArrayList<Pair<VideoSource, Long>>()

    fun render(source: VideoSource, timeInNano: Long) {
        frames.add(source to timeInNano)
    }

    companion object {
        const val FRAME_DURATION_IN_NANO = 1_000_000_000L / 30
    }
}
