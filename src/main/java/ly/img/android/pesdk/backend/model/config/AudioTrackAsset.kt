package ly.img.android.pesdk.backend.model.config

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import androidx.annotation.WorkerThread
import java.util.UUID
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.AssetResolver

/**
 * An audio track asset contains all the information you may need.
 *
 *
 *
 * @see AudioSource
 */
@Keep
class AudioTrackAsset : AbstractAsset {

    /** the title of the Audio track, it can be `null` **/
    var title: String? = null
    /** the artist name of the Audio track, it can be `null` **/
    var artist: String? = null
    /**
     * The track duration, if not set you should use -1
     *
     * This value will be set if you get the duration of this item over [.fetchDuration].
     **/
    private var durationInSeconds = -1
    /** the cover image of the Audio track, it can be `null` **/
    private var cover: ImageSource? = null
    /** the audio source **/
    val audioSource: AudioSource

    override val configType: Class<AudioTrackAsset> = AudioTrackAsset::class.java

    @JvmOverloads
    constructor(
            id: String,
            audioSource: AudioSource,
            title: String? = null,
            artist: String? = null,
            durationInSeconds: Int = -1,
            cover: ImageSource? = null) : super(id) {
        this.audioSource = audioSource
        this.title = title
        this.artist = artist
        this.durationInSeconds = durationInSeconds
        this.cover = cover
    }

    /**
     * Each call makes a fresh random id, so two assets built from the same source never share an
     * id.
     */
    @JvmOverloads
    constructor(audioSource: AudioSource, title: String? = null, artist: String? = null, durationInSeconds: Int = -1, cover: ImageSource? = null) :
            this("imgly_audio_unknown_${UUID.randomUUID()}", audioSource, title, artist, durationInSeconds, cover)

    /**
     * loads the thumbnail of this audio track if available.
     * @WorkerThread do not call this method on the main thread.
     */
    @WorkerThread
    fun fetchCoverImageSource(): ImageSource? {
        // Only a null cover triggers the metadata lookup; once a cover is found it is cached and
        // later calls skip the worker-thread read.
        if (cover == null && FETCH_THUMBNAIL_FROM_METADATA) {
            val cover = audioSource.fetchMetadata().cover
            // The metadata cover only serves as a presence check; the image source is built from
            // the audio source itself.
            this.cover = cover?.let { ImageSource.create(audioSource) }
        }
        return cover
    }
    
    /**
     * loads the thumbnail of this audio track if available.
     * @see [.fetchCoverImageSource]
     */
    @WorkerThread
    fun fetchCover(): Bitmap? = fetchCoverImageSource()?.bitmap

    /**
     * @WorkerThread do not call this method on the main thread.
     *
     * @return the title, or an empty string if not available.
     */
    @WorkerThread
    fun fetchTitle(): String {
        // Title lookup is gated by the artists flag, not a separate title flag.
        if (title == null && FETCH_ARTISTS_FROM_METADATA) {
            // A null result from metadata leaves title null, so the next call queries again.
            title = audioSource.fetchMetadata().title
        }
        return title.orEmpty()
    }

    /**
     * @WorkerThread do not call this method on the main thread.
     *
     * @return the artist, or an empty string if not available.
     */
    @WorkerThread
    fun fetchArtist(): String {
        if (artist == null && FETCH_ARTISTS_FROM_METADATA) {
            artist = audioSource.fetchMetadata().artist
        }
        return artist.orEmpty()
    }

    /**
     * @WorkerThread do not call this method on the main thread.
     *
     * @return the duration of the audio cut or -1 if unknown
     */
    fun fetchDuration(): Int {
        // Zero counts as unknown here, just like -1, and triggers a lookup.
        return if (durationInSeconds > 0) {
            durationInSeconds
        } else if (FETCH_ARTISTS_FROM_METADATA) {
            (audioSource.fetchFormatInfo()?.durationInSeconds ?: -1).also { durationInSeconds = it }
        } else -1
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The superclass fields come first in the parcel; the Parcel constructor reads them
        // through super(src) before these.
        super.writeToParcel(dest, flags)
        // Order here must match the Parcel constructor: source, title, artist, duration, cover.
        dest.writeParcelable(audioSource, flags)
        dest.writeString(title)
        dest.writeString(artist)
        dest.writeInt(durationInSeconds)
        dest.writeParcelable(cover, flags)
    }

    constructor(src: Parcel) : super(src) {
        // A null audio source in the parcel throws, since the property is non-null.
        audioSource = src.readParcelable(AudioSource::class.java.classLoader)!!
        title = src.readString()
        artist = src.readString()
        durationInSeconds = src.readInt()
        // The cover may be absent, so it is read without a null assertion.
        cover = src.readParcelable(ImageSource::class.java.classLoader)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * Uses the same random id scheme as the secondary constructor, then flags the asset as
         * temporary through the given resolver, which may be null.
         */
        @JvmStatic
        fun createTemporaryAsset(resolver: AssetResolver<AudioTrackAsset>? = null, audioSource: AudioSource, title: String? = null, artist: String? = null, durationInSeconds: Int = -1, cover: ImageSource? = null)
                : AudioTrackAsset = createTemporaryAsset(resolver, "imgly_audio_unknown_${UUID.randomUUID()}", audioSource, title, artist, durationInSeconds, cover)

        @JvmStatic
        fun createTemporaryAsset(resolver: AssetResolver<AudioTrackAsset>? = null, id: String, audioSource: AudioSource, title: String? = null, artist: String? = null, durationInSeconds: Int = -1, cover: ImageSource? = null)
                : AudioTrackAsset = AudioTrackAsset(id, audioSource, title, artist, durationInSeconds, cover).also { it.flagAsTemporary(resolver) }

        /**
         * Configure here if you would like to fetch additional data from the
         * given audio track. If those option where switch on you will will be able to
         * fetch the cover image, artist, duration via:
         * [.fetchCoverImageSource]
         *
         *
         * @see AudioTrackAsset.fetchCoverImageSource
         */
        @JvmField
        var FETCH_ARTISTS_FROM_METADATA = true
        /**
         * These flags are global and mutable; changing them affects every instance on its next
         * fetch call, not values already cached.
         */
        @JvmField
        var FETCH_THUMBNAIL_FROM_METADATA = true
        @JvmField
        val CREATOR: Parcelable.Creator<AudioTrackAsset> = object : Parcelable.Creator<AudioTrackAsset> {
            override fun createFromParcel(source: Parcel): AudioTrackAsset {
                return AudioTrackAsset(source)
            }

            override fun newArray(size: Int): Array<AudioTrackAsset?> {
                return arrayOfNulls(size)
            }
        }
    }
}
