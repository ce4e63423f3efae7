package ly.img.android.pesdk.backend.decoder

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable

/**
 * An image: the cover of an audio source.
 */
class ImageSource private constructor(private val audioSource: AudioSource) : Parcelable {

    val bitmap: Bitmap?
        get() = audioSource.fetchMetadata().cover

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeParcelable(audioSource, flags)

    override fun describeContents(): Int = 0

    companion object {
        /** The cover of the audio. */
        @JvmStatic
        fun create(audioSource: AudioSource) = ImageSource(audioSource)

        @JvmField
        val CREATOR: Parcelable.Creator<ImageSource> = object : Parcelable.Creator<ImageSource> {
            override fun createFromParcel(source: Parcel) = ImageSource(source.readParcelable(AudioSource::class.java.classLoader)!!)
            override fun newArray(size: Int): Array<ImageSource?> = arrayOfNulls(size)
        }
    }
}
