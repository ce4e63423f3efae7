/*
 * Robolectric tests that check audio playback and exported frames follow the editor's state. Each
 * test registers fake media with addMedia, wires a player or composition operation into a
 * StateHandler, then changes state or dispatches events and watches ShadowAudioTrack writes. The
 * listener added in init updates two shared counters that assertSilent and awaitWrites read. The
 * second test also checks which source and inner time the renderer gets for each exported frame.
 */
package ly.img.android.pesdk

import android.os.Looper
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.decoder.sound.AudioSourcePlayer
import ly.img.android.pesdk.backend.model.VideoPart
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation
import ly.img.android.pesdk.backend.operator.rox.VideoFrameRenderer
import ly.img.android.pesdk.utils.PCMAudioData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {

    /**
     * These are atomic because the test thread reads them while the writes they count happen
     * elsewhere, which is why the helpers sleep or poll.
     */
    private val writes = AtomicInteger()
    private val sound = AtomicBoolean()

    init {
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ ->
            writes.incrementAndGet()
            // A write counts as sound if any byte is non-zero, so muted playback that writes only
            // zeros still increments writes but leaves sound false.
            if (bytes.any { it != 0.toByte() }) sound.set(true)
        }
    }

    /** Asserts that nothing is written for a while. */
    private fun assertSilent() {
        val count = writes.get()
        // If the count is unchanged after 50 ms, no write happened in that window.
        Thread.sleep(50)
        assertEquals(count, writes.get())
    }

    /** Waits for new writes, and tells whether any of them had sound. */
    private fun awaitWrites(): Boolean {
        // Reset first so only writes made after this call can set sound.
        sound.set(false)
        val count = writes.get()
        // Needs at least two new writes, e.g. from 5 it waits for 7; awaitUntil fails the test
        // after five seconds.
        awaitUntil { writes.get() > count + 1 }
        return sound.get()
    }

    @Test
    fun playerFollowsTheEditor() {
        val stateHandler = StateHandler()
        // 10000 samples of 1000 at the default 1000 Hz is ten seconds of audio-only tone.
        val tone = PCMAudioData(AudioSource(addMedia("/tone.wav", 10 * SECOND, ShortArray(10000) { 1000 }, video = false)))
        val player = AudioSourcePlayer(stateHandler, tone)
        stateHandler.register(player)
        player.play(0)
        assertTrue(awaitWrites())
        stateHandler.dispatchEvent("EditorShowState.PAUSE")
        assertSilent()
        stateHandler.getStateModel(TrimSettings::class.java).muteState = true
        stateHandler.dispatchEvent("EditorShowState.RESUME")
        // Resuming while muted still writes, but only silence.
        assertFalse(awaitWrites())
        stateHandler.getStateModel(TrimSettings::class.java).muteState = false
        player.play(0)
        assertTrue(awaitWrites())
        stateHandler.dispatchEvent("EditorShowState.SHUTDOWN")
        assertSilent()
    }

    @Test
    fun operationFollowsPlayAndExport() {
        // Parts at 0..0.11s, 0.11..0.17s (trimmed from 0.05s) and 0.17..0.27s.
        val a = VideoSource.create(addMedia("/a.mp4", SECOND / 100 * 11, ShortArray(110) { 1000 }))
        // b has no audio track, and trimming from 0.05 s leaves 0.06 s of it in the composition.
        val b = VideoSource.create(addMedia("/b.mp4", SECOND / 100 * 11))
        val c = VideoSource.create(addMedia("/c.mp4", SECOND / 10))
        val stateHandler = restoredComposition(VideoPart(a), VideoPart(b, SECOND / 20), VideoPart(c))
        val renderer = VideoFrameRenderer()
        stateHandler.register(RoxVideoCompositionOperation(stateHandler, renderer))
        val videoState = stateHandler.getStateModel(VideoState::class.java)

        videoState.isPlaying = true
        assertTrue(awaitWrites())
        videoState.isSeeking = true
        assertSilent()
        videoState.isSeeking = false
        awaitWrites()

        stateHandler.dispatchEvent("EditorSaveState.EXPORT_START")
        assertSilent()
        repeat(10) { videoState.requestNextFrame() }
        // At 30 fps a frame is 33333333 ns. Frames 0 to 3, up to 0.1 s, fall in a. Frame 4, at
        // 0.133 s, maps to 0.05 + 0.133 − 0.11 = 0.073 s in b. Frame 6, at 0.2 s, maps to 0.03 s
        // in c. Frame 9, at 0.3 s, lies past 0.27 s, so ten requests give nine frames.
        val frame = VideoFrameRenderer.FRAME_DURATION_IN_NANO
        val expected = listOf(a to 0L, a to frame, a to 2 * frame, a to 3 * frame) +
            listOf(4, 5).map { b to SECOND / 20 + it * frame - SECOND / 100 * 11 } +
            listOf(6, 7, 8).map { c to it * frame - SECOND / 100 * 17 }
        assertEquals(expected, renderer.frames)

        // A reorder, handled on the worker thread, makes the next frame choose its part again.
        stateHandler.dispatchEvent("EditorSaveState.EXPORT_START")
        videoState.requestNextFrame()
        val settings = stateHandler.getStateModel(VideoCompositionSettings::class.java)
        settings.swapCompositionParts(0, 2)
        Thread.sleep(300)
        videoState.requestNextFrame()
        // Once c is moved first, the second frame, at 1 × frame duration, falls inside c at that
        // same inner time.
        assertEquals(c to frame, renderer.frames.last())

        stateHandler.dispatchEvent("EditorSaveState.EXPORT_DONE")
        Thread.sleep(300)
        assertSilent()
        // Runs main Looper tasks due within a second; the writes that follow show playback
        // resumed, since isPlaying is still true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        awaitWrites()
        videoState.isPlaying = false
        assertSilent()
    }
}
