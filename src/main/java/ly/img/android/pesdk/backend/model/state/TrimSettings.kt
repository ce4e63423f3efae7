package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The global trim window of the composition, and whether its sound is muted.
 */
class TrimSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    private var startTime: Long by value(0L)
    private var endTime: Long by value(-1L)
    private var muted: Boolean by value(false)

    val startTimeInNanoseconds: Long
        get() = startTime

    /** -1 when no end is set. */
    val endTimeInNanoseconds: Long
        get() = endTime

    fun setStartTimeInNanoseconds(value: Long) {
        startTime = value
    }

    fun setEndTimeInNanoseconds(value: Long) {
        endTime = value
    }

    var muteState: Boolean
        get() = muted
        set(value) {
            muted = value
            dispatchEvent(Event.MUTE_STATE)
        }

    @ImglyEvents
    object Event {
        const val MUTE_STATE = "TrimSettings.MUTE_STATE"
    }
}
