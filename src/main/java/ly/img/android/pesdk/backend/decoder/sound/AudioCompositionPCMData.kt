/*
 * Turns the video composition and the audio overlay into one stream of PCM samples at a requested
 * sample rate and channel count. Each composition part gets its own decoder, created on first use
 * and kept in a map under a fair lock. The overlay has a single decoder held by a reference that
 * compares its source with the current overlay setting. readData maps each composition sample
 * index into every part's trimmed source range and sums the matching samples into the caller's
 * buffer. release frees every decoder and is meant to be the last call.
 */
package ly.img.android.pesdk.backend.decoder.sound

import android.util.Log

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.encoder.MultiAudio
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.activity.stateHandlerResolve
import ly.img.android.pesdk.utils.ConditionalCache
import ly.img.android.pesdk.utils.IPCMAudioData
import ly.img.android.pesdk.utils.PCMAudioData
import ly.img.android.pesdk.utils.SingletonReference

/**
 * Mixes the audio of the video composition parts and the audio overlay into PCM data.
 *
 * @param autoPreBuffer Passed to the PCM decoder of the audio overlay.
 */
open class AudioCompositionPCMData(override var stateHandler: StateHandler, autoPreBuffer: Boolean = false) : IPCMAudioData, StateHandlerBindable {

    val videoCompositionSettings: VideoCompositionSettings by stateHandlerResolve<VideoCompositionSettings>()
    val audioOverlaySettings: AudioOverlaySettings by stateHandlerResolve<AudioOverlaySettings>()
    val trimSettings: TrimSettings by stateHandlerResolve<TrimSettings>()

    /**
     * Keyed by the CompositionPart itself; entries leave only through clearUnusedPcmCache or
     * release.
     */
    private val pcmCaches = java.util.HashMap<Any, PCMAudioData>()
    /**
     * Fair lock, so threads waiting on the cache are served in arrival order.
     */
    private val cachesLock = ReentrantLock(true)

    /**
     * Read from the settings on every access, so it always reflects the current overlay choice.
     */
    val audioOverlay: AudioTrackAsset?
        get() = this.audioOverlaySettings.audioOverlay

    /**
     * Offset of the part on the global timeline, in samples at the given rate.
     */
    private fun indexShiftOf(part: CompositionPart, sampleRate: Int): Long {
        return PCMAudioData.nanoTimeToSampleIndex(part.globalStartInNano, sampleRate)
    }

    private fun firstIndex(part: CompositionPart, sampleRate: Int): Long {
        return PCMAudioData.nanoTimeToSampleIndex(part.trimStartInNano, sampleRate)
    }

    private fun lastIndex(part: CompositionPart, sampleRate: Int): Long {
        return PCMAudioData.nanoTimeToSampleIndex(part.trimEndInNano, sampleRate)
    }

    /**
     * Creates the decoder inside the lock, so two threads asking for the same part get one shared
     * instance.
     */
    private fun getPcm(part: CompositionPart): PCMAudioData {
        cachesLock.withLock {
            return pcmCaches.getOrPut(part) {
                Log.i("audio", "create PCM fetch this " + part.audioSource.fetchMetadata().title)
                PCMAudioData(part.audioSource)
            }
        }
    }

    /**
     * Whenever a video is removed, the decoders of parts no longer in the composition are released
     * and dropped; the others are kept.
     */
    @OnEvent("VideoCompositionSettings.VIDEO_REMOVED")
    protected fun clearUnusedPcmCache() {
        // Keys not in the current video list are removed and released under the lock; decoders of
        // parts still present stay cached.
        videoCompositionSettings.readVideoList { videos ->
            cachesLock.withLock {
                (pcmCaches.keys - videos.toSet()).forEach { pcmCaches.remove(it)?.release() }
            }
        }
    }

    /**
     * The first lambda is true when the held decoder's source differs from the current overlay
     * source; the second releases a discarded decoder; the last builds one, or null when no
     * overlay is set.
     */
    private val audioOverlayPcm = SingletonReference<PCMAudioData>({
        it?.source != audioOverlay?.audioSource
    }, {
        it?.release()
    }) {
        audioOverlay?.audioSource?.let { PCMAudioData(it, autoPreBuffer) }
    }
    private var mixBufferCache = ConditionalCache<ShortArray>()

    override fun getBufferFillRate(startIndex: Long, minIndex: Long, destinationSampleRate: Int): Float {
        var fillRate = 1F

        // Each part that has not yet passed its trim end, and the overlay, report a fill rate, and
        // each is folded into the running value with butMax.
        videoCompositionSettings.readVideoList { videos ->
            val compositionIndex = PCMAudioData.nanoTimeToSampleIndex(minIndex, destinationSampleRate)
            for (part in videos) {
                val partIndex = compositionIndex - indexShiftOf(part, destinationSampleRate)
                val firstInternalIndex = firstIndex(part, destinationSampleRate)
                val lastInternalIndex = lastIndex(part, destinationSampleRate)
                if (partIndex < lastInternalIndex) {
                    val pcm = getPcm(part)

                    // butMin keeps the read position from falling below the part's trim start.
                    val startIndexForThisRead = partIndex.butMin(firstInternalIndex)
                    val pcmFillRate = pcm.getBufferFillRate(startIndex, startIndexForThisRead, destinationSampleRate)
                    fillRate = fillRate.butMax(pcmFillRate)
                }
            }

            val firstInternalIndex = PCMAudioData.nanoTimeToSampleIndex(audioOverlaySettings.startInNanoseconds, destinationSampleRate)
            audioOverlayPcm.value?.let {
                // The overlay position is counted from its start time and is kept from going below
                // zero.
                val overlayFillRate = it.getBufferFillRate(startIndex, (compositionIndex - firstInternalIndex).butMin(0L), destinationSampleRate)
                fillRate = fillRate.butMax(overlayFillRate)
            }
        }


        return fillRate
    }

    override fun readData(buffer: ShortArray, startIndex: Long, destinationSampleRate: Int, destinationOutputChannelCount: Int): Long {
        val overlayLevel = audioOverlaySettings.audioLevel
        val trimStartInNano = trimSettings.startTimeInNanoseconds


        // Levels below 1 mix video audio with the overlay; levels of 1 or more write only the
        // overlay and skip the video parts.
        videoCompositionSettings.readVideoList { videos ->

            if (overlayLevel < 1F) {

                // Reuse the mix buffer as long as its size matches the output buffer
                val mixBuffer = mixBufferCache.useIf { it.size == buffer.size }.orCreate { ShortArray(buffer.size) }

                for (part in videos) {
                    val firstInternalIndex = firstIndex(part, destinationSampleRate)
                    val lastInternalIndex = lastIndex(part, destinationSampleRate)
                    // Map the composition index to the sample index inside the part's source
                    val startIndexForThisRead = startIndex - indexShiftOf(part, destinationSampleRate) + firstInternalIndex

                    // Parts whose mapped position lies outside their trimmed range add nothing to
                    // this buffer.
                    if (startIndexForThisRead in firstInternalIndex..lastInternalIndex) {
                        getPcm(part).let {
                            it.readData(mixBuffer, startIndexForThisRead, destinationSampleRate, destinationOutputChannelCount)
                            MultiAudio.mixSample(buffer, mixBuffer)
                        }
                    }
                }

                // A really simple way to reduce audio-level
                if (overlayLevel >= -1F) {

                    audioOverlayPcm.value?.let {
                        // Unlike the level-1 branch, this offset also subtracts the trim start.
                        val firstInternalIndex = PCMAudioData.nanoTimeToSampleIndex(audioOverlaySettings.startInNanoseconds - trimStartInNano, destinationSampleRate)
                        it.readData(mixBuffer, startIndex + firstInternalIndex, destinationSampleRate, destinationOutputChannelCount)
                        MultiAudio.mixSample(buffer, mixBuffer, overlayLevel)
                    }
                }

            } else {
                audioOverlayPcm.value?.let {
                    val firstInternalIndex = PCMAudioData.nanoTimeToSampleIndex(audioOverlaySettings.startInNanoseconds, destinationSampleRate)
                    // Reads straight into the output buffer, so the overlay replaces any earlier
                    // content rather than being mixed in.
                    it.readData(buffer, startIndex + firstInternalIndex, destinationSampleRate, destinationOutputChannelCount)
                }
            }
        }

        // Advances by frames, not shorts: a 2048-short buffer with 2 channels moves the index
        // forward by 1024.
        return startIndex + buffer.size / destinationOutputChannelCount
    }

    /**
     * Empties the part cache after releasing each decoder, so a later getPcm call would build new
     * decoders.
     */
    override fun release() {
        mixBufferCache.release()
        audioOverlayPcm.forceDestroy()

        for ((_, value) in pcmCaches) {
            value.release()
        }
        pcmCaches.clear()
    }
}
