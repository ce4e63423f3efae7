package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The play state of the video preview.
 */
class VideoState @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    var durationInNano: Long = 0

    /** The position of the preview in the composition. */
    var presentationTimeInNano: Long = 0

    var isPlaying = false
        set(value) {
            field = value
            dispatchEvent(if (value) Event.VIDEO_START else Event.VIDEO_STOP)
        }

    var isSeeking = false
        set(value) {
            field = value
            dispatchEvent(if (value) Event.SEEK_START else Event.SEEK_STOP)
        }

    /** Asks for the next frame of an export. */
    fun requestNextFrame() = dispatchEvent(Event.REQUEST_NEXT_FRAME)

    @ImglyEvents
    object Event {
        const val VIDEO_START = "VideoState.VIDEO_START"
        const val VIDEO_STOP = "VideoState.VIDEO_STOP"
        const val SEEK_START = "VideoState.SEEK_START"
        const val SEEK_STOP = "VideoState.SEEK_STOP"
        const val REQUEST_NEXT_FRAME = "VideoState.REQUEST_NEXT_FRAME"
    }
}
