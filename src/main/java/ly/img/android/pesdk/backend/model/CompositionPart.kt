package ly.img.android.pesdk.backend.model

import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource

/**
 * A video of the composition with its own trim, placed after the part before it.
 */
interface CompositionPart {
    val videoSource: VideoSource
    val audioSource: AudioSource
    var trimStartInNano: Long
    var trimEndInNano: Long
    val prevItem: CompositionPart?
    val nextItem: CompositionPart?
    val isLast: Boolean
    val isTrimmed: Boolean
    val globalStartInNano: Long
    val globalEndInNano: Long
    val trimDurationInNano: Long
    fun addListener(listener: CompositionPartUpdateListener)
    fun removeListener(listener: CompositionPartUpdateListener)
}

interface CompositionPartUpdateListener {
    fun onCompositionPartTrimUpdated(part: CompositionPart)
}
