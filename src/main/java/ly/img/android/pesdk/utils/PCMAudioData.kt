package ly.img.android.pesdk.utils

import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteOrder
import kotlin.concurrent.thread
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.openTrack
import ly.img.android.pesdk.kotlin_extension.butMin

/**
 * The audio track of a source, decoded with MediaCodec to 16-bit PCM as far as it is read.
 *
 * @param autoPreBuffer decodes the whole track ahead, off the caller's thread.
 */
class PCMAudioData @JvmOverloads constructor(val source: AudioSource, autoPreBuffer: Boolean = false) : IPCMAudioData {

    private val track = source.uri.openTrack("audio/")
    private val extractor = track?.first
    /**
     * Without an audio track the rate and the channel count are 1, so the divisions below never
     * divide by zero.
     */
    private val sampleRate = track?.second?.getInteger(MediaFormat.KEY_SAMPLE_RATE) ?: 1
    private val channelCount = track?.second?.getInteger(MediaFormat.KEY_CHANNEL_COUNT) ?: 1
    private val decoder = track?.let { (_, format) ->
        MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!).apply {
            configure(format, null, null, 0)
            start()
        }
    }

    /** The decoded samples, channels interleaved. */
    private var samples = ShortArray(0)
    private var sampleCount = 0
    private var inputDone = false
    /**
     * Without a decoder there is nothing to decode. Reads then give silence, and the fill rate is
     * 1.
     */
    private var outputDone = decoder == null

    init {
        // A daemon thread never keeps the process alive. It takes the lock one step at a time, so
        // reads can run in between.
        if (autoPreBuffer) thread(isDaemon = true, name = "PCMAudioData") { decodeUntil(Long.MAX_VALUE) }
    }

    /** Decodes until [frameCount] frames of the source are decoded, or its audio ends. */
    private fun decodeUntil(frameCount: Long) {
        // The lock is taken per step, not for the whole loop. This lets readers and release get in
        // between steps, and outputDone is checked again after each step.
        while (true) synchronized(this) {
            // sampleCount counts interleaved samples; divided by the channel count, it gives
            // decoded frames.
            if (outputDone || sampleCount / channelCount >= frameCount) return
            decodeStep(decoder!!, extractor!!)
        }
    }

    private fun decodeStep(codec: MediaCodec, extractor: android.media.MediaExtractor) {
        if (!inputDone) {
            // With no free input buffer before the timeout, this step queues no input and only
            // tries to drain output.
            val index = codec.dequeueInputBuffer(TIMEOUT_IN_US)
            if (index >= 0) {
                val size = extractor.readSampleData(codec.getInputBuffer(index)!!, 0)
                // A negative size means the extractor has no more samples. The end-of-stream flag
                // then goes in with an empty buffer, because the size is clamped to 0.
                inputDone = size < 0
                codec.queueInputBuffer(index, 0, size.butMin(0), extractor.sampleTime, if (inputDone) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                extractor.advance()
            }
        }
        val info = MediaCodec.BufferInfo()
        val index = codec.dequeueOutputBuffer(info, TIMEOUT_IN_US)
        if (index >= 0) {
            val output = codec.getOutputBuffer(index)!!
            output.limit(info.offset + info.size).position(info.offset)
            // Each 16-bit sample takes 2 bytes.
            val count = info.size / 2
            // The array grows to at least double its size. For example, with 4096 slots, 4000 used
            // and 1000 new samples, it grows to 8192.
            if (sampleCount + count > samples.size) samples = samples.copyOf(maxOf(samples.size * 2, sampleCount + count))
            output.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples, sampleCount, count)
            sampleCount += count
            codec.releaseOutputBuffer(index, false)
            // Only an output buffer flagged end-of-stream ends decoding; the end of input alone
            // does not.
            outputDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
        }
    }

    /** The source frame that plays at [index] of [rate]. */
    private fun sourceFrame(index: Long, rate: Int) = Math.floorDiv(index * sampleRate, rate.toLong())

    private fun sampleAt(frame: Long, channel: Int): Int {
        val index = frame * channelCount + channel
        // Frames before 0, or not yet decoded, read as 0, which is silence.
        return if (frame >= 0 && index < sampleCount) samples[index.toInt()].toInt() else 0
    }

    /**
     * How much of the second from [minIndex] on is decoded; 1 once the whole track is.
     */
    override fun getBufferFillRate(startIndex: Long, minIndex: Long, destinationSampleRate: Int): Float = synchronized(this) {
        // Reached once everything is decoded, and also after release.
        if (outputDone) return 1F
        // Decoded frames counted in destination-rate units. For example, 22050 frames at 44100 Hz,
        // asked for at 48000 Hz, give 24000.
        val decodedIndex = (sampleCount / channelCount).toLong() * destinationSampleRate / sampleRate
        // The decoded share of one second past minIndex. For example, 24000 ahead at 48000 Hz
        // gives 0.5.
        clamp((decodedIndex - minIndex).toFloat() / destinationSampleRate, 0F, 1F)
    }

    /**
     * Fills the whole buffer with the samples from [startIndex] on, converted to the wanted rate and
     * channel count; silence where the source has none. Fewer channels are averaged, more repeat
     * the source's.
     */
    override fun readData(buffer: ShortArray, startIndex: Long, destinationSampleRate: Int, destinationOutputChannelCount: Int): Long {
        val frames = buffer.size / destinationOutputChannelCount
        // Decodes past the last source frame needed before the lock below is taken for the copy.
        decodeUntil(sourceFrame(startIndex + frames, destinationSampleRate) + 1)
        synchronized(this) {
            for (frame in 0 until frames) {
                // No interpolation: each index reads the source frame at or before it. At 2000 Hz
                // from a 1000 Hz source, indices 0 and 1 both read frame 0.
                val sourceFrame = sourceFrame(startIndex + frame, destinationSampleRate)
                for (channel in 0 until destinationOutputChannelCount) {
                    // Fewer channels average all source channels with integer division. For
                    // example, stereo 10 and 20 become 15.
                    buffer[frame * destinationOutputChannelCount + channel] = if (destinationOutputChannelCount < channelCount) {
                        (0 until channelCount).sumOf { sampleAt(sourceFrame, it) } / channelCount
                    } else {
                        // Equal or more channels take source channel (channel mod count), so mono
                        // 7 fills both stereo channels.
                        sampleAt(sourceFrame, channel % channelCount)
                    }.toShort()
                }
            }
        }
        // The start index for the next read.
        return startIndex + frames
    }

    override fun release() {
        synchronized(this) {
            // Set under the lock before the codec is released. decodeUntil then stops, and no
            // decode step can run on the released codec.
            outputDone = true
            decoder?.release()
            extractor?.release()
        }
    }

    companion object {
        /**
         * Dequeue timeout of 10 ms for both input and output buffers.
         */
        private const val TIMEOUT_IN_US = 10_000L

        /**
         * For example, 0.25s at 44000 Hz gives 11000. At 48000 Hz the product overflows Long past
         * about 1.9e14 ns, which is roughly 53 hours.
         */
        @JvmStatic
        fun nanoTimeToSampleIndex(nano: Long, sampleRate: Int): Long = nano * sampleRate / 1_000_000_000L
    }
}
