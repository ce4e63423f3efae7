package ly.img.android.pesdk.utils

import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A set of weakly held callbacks; a callback that is gone is skipped.
 */
open class WeakCallSet<T> {
    private val references = CopyOnWriteArrayList<WeakReference<T>>()

    fun add(callback: T) {
        // Callbacks are compared with equals, so an equal callback is held once.
        if (references.none { it.get() == callback }) references.add(WeakReference(callback))
    }

    fun remove(callback: T) {
        // Also drops every reference whose callback is gone.
        references.removeAll { it.get().let { value -> value == null || value == callback } }
    }

    fun forEach(action: (T) -> Unit) {
        // Iterates a snapshot, so callbacks may add or remove entries during forEach.
        references.forEach { reference -> reference.get()?.let(action) }
    }
}
