package ly.img.android.pesdk.kotlin_extension

import java.lang.ref.WeakReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** This value, but at least [min]. */
infix fun <T : Comparable<T>> T.butMin(min: T): T = if (this < min) min else this

/** The value, but at least [min]. */
@JvmName("butMinOf")
fun <T : Comparable<T>> butMin(value: T, min: T): T = value.butMin(min)

/** This value, but at most [max]. */
infix fun <T : Comparable<T>> T.butMax(max: T): T = if (this > max) max else this

/** A var whose value is held weakly, so it reads null once the value is gone. */
fun <T> weak(initial: T? = null): ReadWriteProperty<Any?, T?> = object : ReadWriteProperty<Any?, T?> {
    // Only a weak reference is held, so even the initial value may already be gone at the first
    // read.
    private var reference = WeakReference(initial)
    override fun getValue(thisRef: Any?, property: KProperty<*>): T? = reference.get()
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        // Each set replaces the reference; setting null makes later reads null.
        reference = WeakReference(value)
    }
}
