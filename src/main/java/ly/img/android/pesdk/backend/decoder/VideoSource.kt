package ly.img.android.pesdk.backend.decoder

import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.io.IOException
import ly.img.android.pesdk.backend.model.ImageSize

/**
 * A video, read through Android's MediaExtractor. Two sources are equal when their uris are.
 */
data class VideoSource(val sourceAsUri: Uri) : Parcelable {

    enum class SOURCE_TYPE { EMPTY, URI }

    class FormatInfo(val durationInNano: Long, val size: ImageSize)

    val sourceType: SOURCE_TYPE
        get() = if (sourceAsUri == Uri.EMPTY) SOURCE_TYPE.EMPTY else SOURCE_TYPE.URI

    private val formatInfo by lazy {
        sourceAsUri.readTrackFormat("video/") {
            FormatInfo(
                it.getLong(MediaFormat.KEY_DURATION) * 1000,
                ImageSize(it.getInteger(MediaFormat.KEY_WIDTH), it.getInteger(MediaFormat.KEY_HEIGHT))
            )
        }
    }

    /** The info of the video track, read once; null without one. */
    fun fetchFormatInfo(): FormatInfo? = formatInfo

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeParcelable(sourceAsUri, flags)

    override fun describeContents(): Int = 0

    companion object {
        @JvmStatic
        fun create(uri: Uri) = VideoSource(uri)

        @JvmField
        val CREATOR: Parcelable.Creator<VideoSource> = object : Parcelable.Creator<VideoSource> {
            override fun createFromParcel(source: Parcel) = VideoSource(source.readParcelable(Uri::class.java.classLoader)!!)
            override fun newArray(size: Int): Array<VideoSource?> = arrayOfNulls(size)
        }
    }
}

/** The path that Android's media readers take for this uri. */
internal val Uri.mediaPath: String
    get() = if (scheme == "file") path!! else toString()

/**
 * Opens the media with its first track whose mime type starts with [mimePrefix] selected, or null
 * when it has none.
 */
internal fun Uri.openTrack(mimePrefix: String): Pair<MediaExtractor, MediaFormat>? {
    val extractor = MediaExtractor()
    try {
        extractor.setDataSource(mediaPath)
    } catch (e: IOException) {
        extractor.release()
        return null
    }
    for (track in 0 until extractor.trackCount) {
        val format = extractor.getTrackFormat(track)
        if (format.getString(MediaFormat.KEY_MIME)?.startsWith(mimePrefix) == true) {
            extractor.selectTrack(track)
            return extractor to format
        }
    }
    extractor.release()
    return null
}

internal fun <T> Uri.readTrackFormat(mimePrefix: String, read: (MediaFormat) -> T): T? =
    openTrack(mimePrefix)?.let { (extractor, format) ->
        extractor.release()
        read(format)
    }
