package ly.img.android.pesdk.utils

/**
 * Audio as interleaved 16-bit PCM, read by sample index at the wanted rate and channel count.
 */
interface IPCMAudioData {
    /**
     * @return from 0 to 1, how much of what is asked for is decoded.
     */
    fun getBufferFillRate(startIndex: Long, minIndex: Long, destinationSampleRate: Int): Float

    /**
     * Fills the buffer with the samples from [startIndex] on.
     * @return the index after the last sample read.
     */
    fun readData(buffer: ShortArray, startIndex: Long, destinationSampleRate: Int, destinationOutputChannelCount: Int): Long

    /**
     * Frees the decoding resources once no more data will be read.
     */
    fun release()
}
