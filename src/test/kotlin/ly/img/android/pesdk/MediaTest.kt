/*
 * Tests metadata, cover and thumbnail decoding under Robolectric's shadow MediaMetadataRetriever.
 * The init block gives /song.mp3 a title, artist and 3x2 PNG cover, while /silent.mp3 gets none,
 * so tests compare the two. Global fetch flags are switched off inside try/finally so later tests
 * see them on again.
 */
package ly.img.android.pesdk

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.os.Parcel
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import ly.img.android.pesdk.backend.decoder.AudioCoverDecoder
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.decoder.VideoThumbnailDecoder
import ly.img.android.pesdk.backend.model.AssetResolver
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MediaTest {

    private val context = RuntimeEnvironment.getApplication()
    private val song = AudioSource(addMedia("/song.mp3", 3 * SECOND, ShortArray(3000), video = false))
    private val silent = AudioSource(addMedia("/silent.mp3", SECOND, ShortArray(1000), video = false))

    init {
        val source = DataSource.toDataSource("/song.mp3")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist")
        val cover = ByteArrayOutputStream()
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, cover)
        // Stores the PNG bytes as the song's embedded picture; the tests check only its width and
        // height.
        ShadowEmbeddedPicture.addEmbeddedPicture(source, cover.toByteArray())
    }

    @Test
    fun audioTrackAsset() {
        val asset = AudioTrackAsset(song)
        // Title, artist and a duration of 3 come from the song's metadata; the cover decodes at
        // its 3-pixel width.
        assertEquals(listOf("Title", "Artist", 3), listOf(asset.fetchTitle(), asset.fetchArtist(), asset.fetchDuration()))
        assertEquals(3, asset.fetchCover()?.width)

        AudioTrackAsset.FETCH_ARTISTS_FROM_METADATA = false
        AudioTrackAsset.FETCH_THUMBNAIL_FROM_METADATA = false
        try {
            // The asset fetched earlier keeps its title with the flags off; a new asset reads
            // blanks, -1 and no cover source.
            assertEquals("Title", asset.fetchTitle())
            val unread = AudioTrackAsset(song)
            assertEquals(listOf("", "", -1), listOf(unread.fetchTitle(), unread.fetchArtist(), unread.fetchDuration()))
            assertNull(unread.fetchCoverImageSource())
        } finally {
            AudioTrackAsset.FETCH_ARTISTS_FROM_METADATA = true
            AudioTrackAsset.FETCH_THUMBNAIL_FROM_METADATA = true
        }

        val parcel = Parcel.obtain()
        asset.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // The parcel copy keeps id, source, title and duration, and can still decode the
        // 2-pixel-high cover.
        val copy = AudioTrackAsset.CREATOR.createFromParcel(parcel)
        assertEquals(listOf(asset.id, song, "Title", 3), listOf(copy.id, copy.audioSource, copy.title, copy.fetchDuration()))
        assertEquals(2, copy.fetchCover()?.height)

        val resolved = ArrayList<AudioTrackAsset>()
        // createTemporaryAsset hands the new asset to the resolver exactly once and marks it
        // temporary.
        val temporary = AudioTrackAsset.createTemporaryAsset(object : AssetResolver<AudioTrackAsset> {
            override fun addTemporaryAsset(asset: AudioTrackAsset) {
                resolved.add(asset)
            }
        }, audioSource = song)
        assertEquals(listOf(temporary), resolved)
        assertTrue(temporary.isTemporary)
    }

    @Test
    fun audioCover() {
        val decoder = AudioCoverDecoder(context, song)
        // The cover's 3x2 size becomes the decoder size; a song without cover gives
        // ImageSize.ZERO.
        assertEquals(ImageSize(3, 2), decoder.size)
        assertEquals(3, decoder.getBitmap(3, 2, true, null)?.width)
        assertEquals(3, (decoder.getDrawable() as BitmapDrawable).bitmap.width)
        assertEquals(ImageSize.ZERO, AudioCoverDecoder(context, silent).size)
    }

    @Test
    fun videoThumbnail() {
        val video = addMedia("/thumb.mp4", 2 * SECOND)
        val source = DataSource.toDataSource("/thumb.mp4")
        val frame = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888).apply {
            setPixel(0, 0, Color.RED)
            setPixel(1, 0, Color.BLUE)
        }
        // Registers the same 2x1 bitmap as the frame at 1,000,000 microseconds for both a 2x1 and
        // a 4x2 scaled request.
        ShadowMediaMetadataRetriever.addScaledFrame(source, 1_000_000, 2, 1, frame)
        ShadowMediaMetadataRetriever.addScaledFrame(source, 1_000_000, 4, 2, frame)
        val decoder = VideoThumbnailDecoder(context, VideoSource.create(video), 1000)
        // The 4x2 video at sample size 2 is asked for as 2x1.
        assertEquals(2, decoder.getBitmap(2, 1, true, null)?.width)
        assertEquals(2, (decoder.getDrawable() as BitmapDrawable).bitmap.width)

        // The region 2..4 by 0..2 is the right half of the 4x2 frame; at sample size 2 it becomes
        // one pixel, the blue one.
        val slice = decoder.getBitmap(2, 1, true, MultiRect(2F, 0F, 4F, 2F))!!
        assertEquals(listOf(1, 1, Color.BLUE), listOf(slice.width, slice.height, slice.getPixel(0, 0)))
        // The 1x1 slice fits the cache, so it is served again without reading the video.
        ShadowMediaMetadataRetriever.reset()
        // A new decoder returns the very same Bitmap instance, so the cache outlives the decoder
        // that filled it.
        assertSame(slice, VideoThumbnailDecoder(context, VideoSource.create(video), 1000).decodeAsBitmap(null, 2))
    }
}
