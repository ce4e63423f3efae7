package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import android.os.Parcel
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The media that the editor loads.
 */
class LoadSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    private var sourceValue: Uri? by value(null)

    /**
     * Setting a source tells [LoadState], which reads the source's info.
     */
    var source: Uri?
        get() = sourceValue
        set(value) {
            sourceValue = value
            dispatchEvent(Event.SOURCE)
            getStateModel(LoadState::class).readSourceInfo(value)
        }

    @ImglyEvents
    object Event {
        const val SOURCE = "LoadSettings.SOURCE"
    }
}
