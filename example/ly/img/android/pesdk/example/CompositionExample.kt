package ly.img.android.pesdk.example

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.os.Looper
import java.io.ByteArrayOutputStream
import ly.img.android.pesdk.SECOND
import ly.img.android.pesdk.ShadowEmbeddedPicture
import ly.img.android.pesdk.addMedia
import ly.img.android.pesdk.backend.decoder.AudioCoverDecoder
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoThumbnailDecoder
import ly.img.android.pesdk.backend.decoder.sound.AudioCompositionPCMData
import ly.img.android.pesdk.backend.model.VideoPart
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation
import ly.img.android.pesdk.backend.operator.rox.VideoFrameRenderer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/**
 * One short run of the library, with Robolectric as the Android host. It prints what each call
 * returned and asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class CompositionExample {

    @Test
    fun run() {
        // The host's part: a 2 s video of 4x2 pixels (a 440 Hz tone, a frame at 0.5 s) and a song with title, artist and cover.
        val video = addMedia("/movie.mp4", 2 * SECOND, ShortArray(88200) { (Math.sin(it * 2 * Math.PI * 440 / 44100) * 8000).toInt().toShort() }, 44100)
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource("/movie.mp4"), 500_000, 4, 2, Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) })
        val song = addMedia("/song.mp3", 3 * SECOND, ShortArray(3000) { 2000 }, video = false)
        val songSource = DataSource.toDataSource("/song.mp3")
        ShadowMediaMetadataRetriever.addMetadata(songSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Example Song")
        ShadowMediaMetadataRetriever.addMetadata(songSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Example Artist")
        val cover = ByteArrayOutputStream().also { Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        ShadowEmbeddedPicture.addEmbeddedPicture(songSource, cover.toByteArray())
        val context = RuntimeEnvironment.getApplication()

        val stateHandler = StateHandler()
        val composition = stateHandler.getStateModel(VideoCompositionSettings::class.java)
        stateHandler.getStateModel(LoadSettings::class.java).source = video
        shadowOf(Looper.getMainLooper()).idle()
        println("loaded: ${composition.videos.size} part, ${composition.durationInNano} ns")

        composition.addCompositionPart(VideoPart(video))
        println("second part allowed by the licence: ${composition.isAllowedWithLicensed()}; parts: ${composition.videos.size}")

        val part = composition.videos[0]
        part.trimStartInNano = SECOND / 4
        part.trimEndInNano = 7 * SECOND / 4
        println("trimmed: ${part.trimStartInNano}..${part.trimEndInNano} ns, composition ${composition.durationInNano} ns")
        println("part index at 1 s: ${composition.getPartIndex(SECOND)}, at 2 s: ${composition.getPartIndex(2 * SECOND)}")

        val thumbnail = VideoThumbnailDecoder(context, part.videoSource, 500).getBitmap(4, 2, true, null)
        println("thumbnail at 0.5 s: ${thumbnail?.width}x${thumbnail?.height}, colour #${Integer.toHexString(thumbnail?.getPixel(0, 0) ?: 0)}")
        val music = AudioTrackAsset(AudioSource(song))
        println("music: ${music.fetchTitle()} by ${music.fetchArtist()}, ${music.fetchDuration()} s, cover ${AudioCoverDecoder(context, music.audioSource).size}")

        stateHandler.getStateModel(AudioOverlaySettings::class.java).audioOverlay = music
        val mix = AudioCompositionPCMData(stateHandler)
        val samples = ShortArray(8).also { mix.readData(it, 100, 44100, 1) }
        println("mixed samples from index 100: ${samples.joinToString()}")

        var writtenBytes = 0
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> writtenBytes += bytes.size }
        val renderer = VideoFrameRenderer()
        stateHandler.register(RoxVideoCompositionOperation(stateHandler, renderer))
        val videoState = stateHandler.getStateModel(VideoState::class.java)
        videoState.isPlaying = true
        Thread.sleep(20)
        videoState.isPlaying = false
        println("preview audio written while playing: ${writtenBytes > 0}")

        stateHandler.dispatchEvent("EditorSaveState.EXPORT_START")
        repeat(3) { videoState.requestNextFrame() }
        stateHandler.dispatchEvent("EditorSaveState.EXPORT_DONE")
        renderer.frames.forEach { (source, time) -> println("exported frame: ${source.sourceAsUri} at $time ns") }
    }
}
