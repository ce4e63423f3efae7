/*
 * Tests VideoCompositionSettings under Robolectric, mostly on a shared composition of 2s, 1.5s and
 * 2s parts. It covers how a load source or added part becomes the part list and which part plays
 * at a time with trim, offset or looping. It also covers how moves, swaps and removals update
 * links, start times and trim, plus part trim listeners and parcel round trips.
 */
package ly.img.android.pesdk

import android.os.Looper
import android.os.Parcel
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.CompositionPartUpdateListener
import ly.img.android.pesdk.backend.model.VideoPart
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings.Event
import ly.img.android.pesdk.backend.model.state.VideoState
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

    private val a = addMedia("/a.mp4", 2 * SECOND)
    private val b = addMedia("/b.mp4", 2 * SECOND)

    /** Parts at 0..2s, 2..3.5s (b trimmed from 0.5s) and 3.5..5.5s. */
    private val stateHandler = restoredComposition(
        VideoPart(a), VideoPart(b, SECOND / 2), VideoPart(addMedia("/c.mp4", 2 * SECOND))
    )
    private val settings = stateHandler.getStateModel(VideoCompositionSettings::class.java)
    private val trimSettings = stateHandler.getStateModel(TrimSettings::class.java)

    /**
     * Runs the tasks queued on the main Looper, so work posted there takes effect before the next
     * assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun loadedSourceBecomesTheComposition() {
        val stateHandler = StateHandler()
        val settings = stateHandler.getStateModel(VideoCompositionSettings::class.java)
        stateHandler.getStateModel(LoadSettings::class.java).source = a
        idle()
        assertEquals(listOf(VideoSource.create(a)), settings.videos.map { it.videoSource })
        // The single part spans the whole 2s source and, untrimmed, counts as default; trimming
        // its start makes it non-default.
        assertEquals(2 * SECOND, settings.videos[0].trimEndInNano)
        assertFalse(settings.hasNonDefaults())
        settings.videos[0].trimStartInNano = SECOND / 2
        assertTrue(settings.hasNonDefaults())

        // A second load source replaces the list instead of appending to it.
        stateHandler.getStateModel(LoadSettings::class.java).source = b
        idle()
        assertEquals(listOf(VideoSource.create(b)), settings.videos.map { it.videoSource })
    }

    @Test
    fun unlicensedAddOnlySetsTheLoadSource() {
        val stateHandler = StateHandler()
        val settings = stateHandler.getStateModel(VideoCompositionSettings::class.java)
        settings.addCompositionPart(VideoPart(a))
        settings.addCompositionPart(VideoPart(b))
        // Nothing is added until the main queue runs, and no VIDEO_ADDED event has fired.
        assertTrue(settings.videos.isEmpty())
        assertFalse(stateHandler.hasInitCall(Event.VIDEO_ADDED))
        idle()
        // After idling only a's source is in the list, and a later add does not grow it.
        assertEquals(listOf(VideoSource.create(a)), settings.videos.map { it.videoSource })
        settings.addCompositionPart(VideoPart(b))
        idle()
        assertEquals(1, settings.videos.size)
    }

    @Test
    fun partAtTime() {
        // Times 0, 2, 2.5, 3.5, 5.5 and 6s: a part's start belongs to it, 5.5s still maps to the
        // last part, and 6s lies past the end.
        assertEquals(listOf(0, 1, 1, 2, 2, -1), listOf(0, 4, 5, 7, 11, 12).map { settings.getPartIndex(it * SECOND / 2) })
        // 1s is in part 0, so offset 1 gives 1; 4s is in part 2, and there is no part after it.
        assertEquals(listOf(1, -1), listOf(settings.getPartIndex(SECOND, 1), settings.getPartIndex(4 * SECOND, 1)))
        assertEquals(settings.videos[1], settings.getPart(3 * SECOND))
        // Stop and duration both equal 2 + 1.5 + 2 = 5.5s.
        assertEquals(11 * SECOND / 2, settings.stopInNano)
        assertEquals(11 * SECOND / 2, settings.durationInNano)

        trimSettings.setStartTimeInNanoseconds(5 * SECOND / 2)
        trimSettings.setEndTimeInNanoseconds(4 * SECOND)
        // With trim 2.5s to 4s, times 1s and 4.5s fall outside and give -1, while 3s and 4s give
        // parts 1 and 2.
        assertEquals(listOf(-1, 1, 2, -1), listOf(2, 6, 8, 9).map { settings.getPartIndex(it * SECOND / 2) })
        // 4.5s wraps to 3s, in part 1; from part 2 an offset of 1 wraps back to part 1.
        assertEquals(1, settings.getPartIndex(9 * SECOND / 2, loop = true))
        assertEquals(1, settings.getPartIndex(37 * SECOND / 10, 1, loop = true))
        assertEquals(settings.videos[0], settings.getPart(SECOND, ignoreTrim = true))
    }

    @Test
    fun listChanges() {
        val (partA, partB, partC) = settings.videos
        val videoState = stateHandler.getStateModel(VideoState::class.java)
        settings.moveCompositionParts(partA, 2)
        assertEquals(listOf(partB, partC, partA), settings.videos)
        assertTrue(stateHandler.hasInitCall(Event.VIDEO_LIST_CHANGED))
        // After the move A follows B and C, so it starts at 1.5 + 2 = 3.5s and its prevItem is C.
        assertEquals(7 * SECOND / 2, partA.globalStartInNano)
        assertEquals(partC, partA.prevItem)
        settings.swapCompositionParts(partB, partA)
        assertEquals(listOf(partA, partC, partB), settings.videos)
        settings.swapCompositionParts(0, 1)
        assertEquals(listOf(partC, partA, partB), settings.videos)

        trimSettings.setStartTimeInNanoseconds(SECOND)
        trimSettings.setEndTimeInNanoseconds(2 * SECOND)
        assertFalse(stateHandler.hasInitCall(Event.VIDEO_REMOVED))
        settings.removeCompositionPart(partA)
        assertTrue(stateHandler.hasInitCall(Event.VIDEO_REMOVED))
        assertEquals(listOf(partC, partB), settings.videos)
        // C and B remain, 2 + 1.5 = 3.5s long; the video state reports that duration less one
        // nanosecond.
        assertEquals(7 * SECOND / 2 - 1, videoState.durationInNano)
        // Removing a part resets the trim to start 0 and end -1.
        assertEquals(listOf(0L, -1L), listOf(trimSettings.startTimeInNanoseconds, trimSettings.endTimeInNanoseconds))

        settings.deleteAllVideos()
        assertTrue(settings.videos.isEmpty())
        // An empty list still reports a duration and stop of one nanosecond.
        assertEquals(1L, videoState.durationInNano)
        assertEquals(1L, settings.stopInNano)
    }

    @Test
    fun trimOfOnePart() {
        val (partA, partB) = settings.videos
        val updated = ArrayList<CompositionPart>()
        val listener = object : CompositionPartUpdateListener {
            override fun onCompositionPartTrimUpdated(part: CompositionPart) {
                updated.add(part)
            }
        }
        partA.addListener(listener)
        trimSettings.setEndTimeInNanoseconds(SECOND)
        // The global trim end does not mark the part as trimmed; setting the part's own trim does,
        // and notifies the listener once.
        assertFalse(partA.isTrimmed)
        partA.trimEndInNano = SECOND
        assertEquals(listOf(partA), updated)
        assertTrue(partA.isTrimmed)
        // Trimming A to 1s pulls B's start to 1s and resets the global trim end to -1.
        assertEquals(SECOND, partB.globalStartInNano)
        assertEquals(-1L, trimSettings.endTimeInNanoseconds)
        partA.removeListener(listener)
        partA.trimStartInNano = 1
        assertEquals(1, updated.size)
    }

    @Test
    fun saveAndRestore() {
        settings.videos[2].trimEndInNano = SECOND
        val parcel = Parcel.obtain()
        settings.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val restored = StateHandler(VideoCompositionSettings.CREATOR.createFromParcel(parcel))
            .getStateModel(VideoCompositionSettings::class.java)
        assertEquals(settings.videos, restored.videos)
        assertEquals(settings.videos.map { it.trimStartInNano to it.trimEndInNano }, restored.videos.map { it.trimStartInNano to it.trimEndInNano })
        // The restored list relinks its parts and recomputes start times: the third starts at 2 +
        // 1.5 = 3.5s.
        assertEquals(restored.videos[1], restored.videos[0].nextItem)
        assertEquals(7 * SECOND / 2, restored.videos[2].globalStartInNano)

        val part = VideoPart(a, 1, 2)
        val partParcel = Parcel.obtain()
        part.writeToParcel(partParcel, 0)
        partParcel.setDataPosition(0)
        val copy = VideoPart.CREATOR.createFromParcel(partParcel)
        // A single part's trim start and end of 1 and 2 nanoseconds survive its own parcel round
        // trip.
        assertEquals(listOf(VideoSource.create(a), 1L, 2L), listOf(copy.videoSource, copy.trimStartInNanoseconds, copy.trimEndInNanoseconds))
    }
}
