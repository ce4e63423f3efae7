package ly.img.android.pesdk

import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.os.Parcel
import java.nio.ByteBuffer
import java.nio.ByteOrder
import ly.img.android.pesdk.backend.model.VideoPart
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/**
 * Nanoseconds per second; every duration in these tests is in nanoseconds.
 */
const val SECOND = 1_000_000_000L

/**
 * Registers a media file with Robolectric's MediaExtractor: a video track unless [video] is false,
 * and a raw 16-bit audio track when [audio] is given.
 */
fun addMedia(path: String, durationInNano: Long, audio: ShortArray? = null, sampleRate: Int = 1000, channels: Int = 1, video: Boolean = true): Uri {
    val source = DataSource.toDataSource(path)
    if (video) ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 4, 2).apply {
        // MediaFormat durations are in microseconds.
        setLong(MediaFormat.KEY_DURATION, durationInNano / 1000)
    }, ByteArray(0))
    if (audio != null) ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/raw", sampleRate, channels).apply {
        setLong(MediaFormat.KEY_DURATION, durationInNano / 1000)
    }, ByteBuffer.allocate(audio.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(audio) }.array())
    return Uri.parse("file://$path")
}

/** A composition of several parts, restored from a Parcel the way a saved one comes back. */
fun restoredComposition(vararg parts: VideoPart): StateHandler {
    // The part class is nested and its constructor is not public, so it is reached by reflection.
    val partClass = Class.forName(VideoCompositionSettings::class.java.name + "\$CompositionPartImpl")
    val constructor = partClass.getDeclaredConstructor(VideoPart::class.java, String::class.java).apply { isAccessible = true }
    val parcel = Parcel.obtain()
    // Each part gets an id from its position: part0, part1 and so on.
    parcel.writeList(listOf(parts.mapIndexed { index, part -> constructor.newInstance(part, "part$index") }))
    // Rewinds so the parcel is read from the start.
    parcel.setDataPosition(0)
    return StateHandler(VideoCompositionSettings.CREATOR.createFromParcel(parcel))
}

/** Runs the main Looper until the condition holds, for at most five seconds. */
fun awaitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    // Fails the test if five seconds passed without the condition holding.
    assertTrue(condition())
}
