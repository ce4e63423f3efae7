package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The music laid over the composition.
 */
class AudioOverlaySettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    var audioOverlay: AudioTrackAsset? by value(null)

    /** Where in the track the overlay starts. */
    var startInNanoseconds: Long by value(0L)

    /** The balance: 1 or more the overlay only, -1 or less the parts only, between both. */
    var audioLevel: Float by value(0F)
}
