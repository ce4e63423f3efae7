package ly.img.android.pesdk.backend.decoder

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

/**
 * The audio of a media file. Two sources are equal when their media is.
 */
data class AudioSource(val uri: Uri) : Parcelable {

    class Metadata(val title: String?, val artist: String?, val cover: Bitmap?)

    class FormatInfo(val durationInSeconds: Int)

    private val metadata by lazy {
        MediaMetadataRetriever().use { retriever ->
            retriever.setDataSource(uri.mediaPath)
            Metadata(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.embeddedPicture?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            )
        }
    }

    private val formatInfo by lazy {
        uri.readTrackFormat("audio/") { FormatInfo((it.getLong(MediaFormat.KEY_DURATION) / 1_000_000).toInt()) }
    }

    /** Title, artist and cover, read once. */
    fun fetchMetadata(): Metadata = metadata

    /** The info of the audio track, read once; null without one. */
    fun fetchFormatInfo(): FormatInfo? = formatInfo

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeParcelable(uri, flags)

    override fun describeContents(): Int = 0

    companion object {
        /** The audio of that media. */
        @JvmStatic
        fun create(videoSource: VideoSource) = AudioSource(videoSource.sourceAsUri)

        @JvmField
        val CREATOR: Parcelable.Creator<AudioSource> = object : Parcelable.Creator<AudioSource> {
            override fun createFromParcel(source: Parcel) = AudioSource(source.readParcelable(Uri::class.java.classLoader)!!)
            override fun newArray(size: Int): Array<AudioSource?> = arrayOfNulls(size)
        }
    }
}
