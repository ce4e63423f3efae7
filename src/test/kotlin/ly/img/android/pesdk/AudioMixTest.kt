/*
 * Checks the audio path under Robolectric: mixing composition parts with an overlay, converting
 * decoded PCM to other rates and channel counts, and mixing sample buffers with clipping and a
 * level. Expected values follow from the sample arrays given to addMedia.
 */
package ly.img.android.pesdk

import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.sound.AudioCompositionPCMData
import ly.img.android.pesdk.backend.encoder.MultiAudio
import ly.img.android.pesdk.backend.model.VideoPart
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.utils.PCMAudioData
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AudioMixTest {

    private fun read(data: PCMAudioData, size: Int, startIndex: Long, rate: Int, channels: Int) =
        ShortArray(size).also { data.readData(it, startIndex, rate, channels) }

    @Test
    fun mixOfPartsAndOverlay() {
        // Parts at 0..1s (samples of 100) and 1..1.5s (a ramp, trimmed from 0.5s); the overlay is a ramp from 1000.
        val stateHandler = restoredComposition(
            VideoPart(addMedia("/a.mp4", SECOND, ShortArray(1000) { 100 })),
            VideoPart(addMedia("/b.mp4", SECOND, ShortArray(1000) { it.toShort() }), SECOND / 2)
        )
        val overlay = stateHandler.getStateModel(AudioOverlaySettings::class.java)
        overlay.audioOverlay = AudioTrackAsset(AudioSource(addMedia("/song.mp3", 3 * SECOND, ShortArray(3000) { (1000 + it).toShort() }, video = false)))
        overlay.startInNanoseconds = SECOND / 10
        val mix = AudioCompositionPCMData(stateHandler)
        stateHandler.register(mix)
        // Sets the overlay level before each read. It also checks that readData returns the index
        // after the two mono frames it filled at 1000 Hz.
        fun mixAt(index: Long, level: Float) = ShortArray(2).also {
            overlay.audioLevel = level
            assertEquals(index + 2, mix.readData(it, index, 1000, 1))
        }

        // At 1s part b plays from its 0.5s trim, giving ramp values 500 and 501; level -1 leaves
        // the overlay out.
        assertArrayEquals(shortArrayOf(500, 501), mixAt(1000, -1F))
        assertArrayEquals(shortArrayOf(100, 100), mixAt(10, -2F))
        // Level 1 gives the overlay alone: 2100 is the song's value at 1.1s, that is 1s plus the
        // 0.1s start.
        assertArrayEquals(shortArrayOf(2100, 2101), mixAt(1000, 1F))
        // Level 0 adds both at full strength: 500 + 2100 and 501 + 2101.
        assertArrayEquals(shortArrayOf(2600, 2602), mixAt(1000, 0F))
        assertTrue(mix.getBufferFillRate(0, 0, 1000) in 0F..1F)

        // A removed video releases its part decoder (undecoded, so only a released one reports full); the other part keeps its own.
        val settings = stateHandler.getStateModel(VideoCompositionSettings::class.java)
        val undecoded = AudioCompositionPCMData(stateHandler).also { stateHandler.register(it) }
        assertEquals(0F, undecoded.getBufferFillRate(0, 0, 1000))
        // Reads the private pcmCaches map by reflection to get the decoder held for each part.
        val decoders = AudioCompositionPCMData::class.java.getDeclaredField("pcmCaches").apply { isAccessible = true }.get(undecoded) as Map<*, *>
        val removed = decoders[settings.videos[0]] as PCMAudioData
        // Counts lines logged under the tag audio, so comparing before and after shows whether a
        // read made a new decoder.
        val created = { ShadowLog.getLogsForTag("audio").size }
        val before = created()
        settings.removeCompositionPart(settings.videos[0])
        assertEquals(1F, removed.getBufferFillRate(0, 0, 1000))
        assertEquals(listOf(settings.videos[0]), decoders.keys.toList())
        mixAt(0, -1F)
        assertEquals(before, created())
        mix.release()
    }

    @Test
    fun pcmConversion() {
        val stereo = PCMAudioData(AudioSource(addMedia("/stereo.wav", SECOND, shortArrayOf(10, 20, 30, 40), channels = 2, video = false)))
        assertEquals(0F, stereo.getBufferFillRate(0, 0, 2000))
        // Mono at twice the rate: each frame averaged and repeated, then silence past the end.
        assertArrayEquals(shortArrayOf(15, 15, 35, 35, 0), read(stereo, 5, 0, 2000, 1))
        // Index -1 maps to source frame -1, which reads as silence; index 0 then gives the first
        // frame's two channels unchanged.
        assertArrayEquals(shortArrayOf(0, 0, 10, 20), read(stereo, 4, -1, 1000, 2))
        assertEquals(1F, stereo.getBufferFillRate(0, 0, 2000))

        // Pre-buffers on a daemon thread. readData still decodes what it needs under the same
        // lock, so the result does not depend on that thread's progress.
        val mono = PCMAudioData(AudioSource(addMedia("/mono.wav", SECOND, shortArrayOf(7, 9), video = false)), true)
        // With one source channel, channel % 1 copies each mono value to both output channels.
        assertArrayEquals(shortArrayOf(7, 7, 9, 9), read(mono, 4, 0, 1000, 2))
        assertEquals(11000L, PCMAudioData.nanoTimeToSampleIndex(SECOND / 4, 44000))
        mono.release()
    }

    @Test
    fun mixSample() {
        val target = shortArrayOf(30000, -30000, 100)
        // 30000 + 10000 and -30000 - 10000 clip to the Short range; 100 + 50 stays 150.
        MultiAudio.mixSample(target, shortArrayOf(10000, -10000, 50))
        assertArrayEquals(shortArrayOf(Short.MAX_VALUE, Short.MIN_VALUE, 150), target)
        // Level -1 adds nothing, 1 replaces the target, and -0.5 adds half the source: 1 + 50 =
        // 51.
        MultiAudio.mixSample(target, shortArrayOf(1, 1, 1), -1F)
        assertArrayEquals(shortArrayOf(Short.MAX_VALUE, Short.MIN_VALUE, 150), target)
        MultiAudio.mixSample(target, shortArrayOf(1, 2, 3), 1F)
        assertArrayEquals(shortArrayOf(1, 2, 3), target)
        MultiAudio.mixSample(target, shortArrayOf(100, 100, 100), -0.5F)
        assertArrayEquals(shortArrayOf(51, 52, 53), target)
    }
}
