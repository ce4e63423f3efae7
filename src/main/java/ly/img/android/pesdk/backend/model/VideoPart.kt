/*
 * Holds one video source and a trim window in nanoseconds, and carries them across Android
 * Parcels. The Parcel constructor reads the fields in the order that writeToParcel writes them,
 * and CREATOR rebuilds instances through that constructor.
 */
package ly.img.android.pesdk.backend.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.VideoSource

/**
 * Default implementation of [IVideoPart]
 */
open class VideoPart : Parcelable, IVideoPart {
    final override var videoSource: VideoSource
    final override var trimStartInNanoseconds: Long
    /**
     * Both public constructors default this to -1 and the start to 0.
     */
    final override var trimEndInNanoseconds: Long


    @JvmOverloads
    constructor(videoSource: VideoSource, trimStartInNanoseconds: Long = 0, trimEndInNanoseconds: Long = -1) {
        this.videoSource = videoSource
        this.trimStartInNanoseconds = trimStartInNanoseconds
        this.trimEndInNanoseconds = trimEndInNanoseconds
    }

    /**
     * see @link [.VideoPart]
     *
     * @param uri the uri you want to use as video source
     */
    @JvmOverloads
    constructor(uri: Uri, trimStartInNanoseconds: Long = 0, trimEndInNanoseconds: Long = -1)
            : this(VideoSource.create(uri), trimStartInNanoseconds, trimEndInNanoseconds)

    constructor(src: Parcel) {
        // The !! throws if the parcel holds a null source, so a rebuilt part never lacks a source.
        videoSource = src.readParcelable(VideoSource::class.java.classLoader)!!
        trimStartInNanoseconds = src.readLong()
        trimEndInNanoseconds = src.readLong()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order must match the Parcel constructor: source, then start, then end. Reordering either
     * side shifts every later read.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(videoSource, flags)
        dest.writeLong(trimStartInNanoseconds)
        dest.writeLong(trimEndInNanoseconds)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<VideoPart> = object : Parcelable.Creator<VideoPart> {
            override fun createFromParcel(source: Parcel): VideoPart {
                return VideoPart(source)
            }

            override fun newArray(size: Int): Array<VideoPart?> {
                return arrayOfNulls(size)
            }
        }
    }


}
