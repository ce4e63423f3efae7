package ly.img.android.pesdk

import android.os.Looper
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.VideoPart
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CompositionTest {

    @Test
    fun loadedSourceBecomesTheComposition() {
        val video = addMedia("/a.mp4", 2 * SECOND)
        val stateHandler = StateHandler()
        val settings = stateHandler.getStateModel(VideoCompositionSettings::class.java)
        stateHandler.getStateModel(LoadSettings::class.java).source = video
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(VideoSource.create(video)), settings.videos.map { it.videoSource })
        assertEquals(2 * SECOND, settings.videos[0].trimEndInNano)
        assertFalse(settings.hasNonDefaults())
        settings.videos[0].trimStartInNano = SECOND / 2
        assertTrue(settings.hasNonDefaults())
    }

    @Test
    fun threeParts() {
        val stateHandler = restoredComposition(
            VideoPart(addMedia("/a.mp4", 2 * SECOND)),
            VideoPart(addMedia("/b.mp4", 2 * SECOND), SECOND / 2),
            VideoPart(addMedia("/c.mp4", 2 * SECOND))
        )
        val settings = stateHandler.getStateModel(VideoCompositionSettings::class.java)
        assertEquals(listOf(0, 1, 2), listOf(SECOND, 2 * SECOND, 4 * SECOND).map { settings.getPartIndex(it) })
        assertEquals(5 * SECOND + SECOND / 2, settings.durationInNano)
    }
}
