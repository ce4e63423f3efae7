package ly.img.android.pesdk.backend.encoder

import ly.img.android.pesdk.utils.clamp

object MultiAudio {
    /**
     * Adds [source] into [target] in place, clipped to the range of Short. [level] is the balance:
     * -1 keeps the target only, 0 both at full, 1 the source only.
     */
    @JvmStatic
    @JvmOverloads
    fun mixSample(target: ShortArray, source: ShortArray, level: Float = 0F) {
        val targetLevel = if (level > 0) 1 - level else 1F
        val sourceLevel = if (level < 0) 1 + level else 1F
        for (i in 0 until minOf(target.size, source.size)) {
            val mixed = target[i] * targetLevel + source[i] * sourceLevel
            target[i] = clamp(mixed, Short.MIN_VALUE.toFloat(), Short.MAX_VALUE.toFloat()).toInt().toShort()
        }
    }
}
