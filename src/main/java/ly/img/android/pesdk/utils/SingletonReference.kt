package ly.img.android.pesdk.utils

import kotlin.reflect.KProperty

/**
 * Holds one instance, made by [initializer] on first use. It is destroyed and made again when
 * [destroyCheck] says so.
 */
class SingletonReference<T>(
    private val destroyCheck: (T?) -> Boolean = { false },
    private val onDestroy: (T?) -> Unit = {},
    private val initializer: () -> T?
) {
    private var instance: T? = null

    val value: T?
        get() = synchronized(this) {
            // destroyCheck is only asked about a held instance. onDestroy runs before a new
            // instance is made.
            if (instance != null && destroyCheck(instance)) forceDestroy()
            // A null from initializer is not kept, so the next read calls initializer again.
            instance ?: initializer().also { instance = it }
        }

    fun forceDestroy() = synchronized(this) {
        onDestroy(instance)
        instance = null
    }

    // Throws when initializer gives null.
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value!!
}
