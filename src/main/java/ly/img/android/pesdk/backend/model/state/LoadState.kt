package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import android.os.Parcel
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The state of the loaded media.
 */
class LoadState @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    var videoSource: VideoSource? by value(null)
        private set

    internal fun readSourceInfo(uri: Uri?) {
        videoSource = uri?.let { VideoSource.create(it).apply { fetchFormatInfo() } }
        dispatchEvent(Event.SOURCE_INFO)
    }

    @ImglyEvents
    object Event {
        const val SOURCE_INFO = "LoadState.SOURCE_INFO"
    }
}
