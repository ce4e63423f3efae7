package ly.img.android.pesdk.utils

/**
 * Keeps one value for reuse: `useIf { fits }.orCreate { new }`.
 */
class ConditionalCache<T : Any> {
    private var value: T? = null

    fun useIf(condition: (T) -> Boolean): ConditionalCache<T> = also {
        // Only a held value that fails the condition is dropped. When nothing is held, the
        // condition is not asked.
        if (value?.let(condition) == false) value = null
    }

    /**
     * create runs only when nothing is held, and its result is kept for the next call.
     */
    fun orCreate(create: () -> T): T = value ?: create().also { value = it }

    fun release() {
        value = null
    }
}
