package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel
import android.os.Parcelable
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import ly.img.android.Feature
import ly.img.android.License
import ly.img.android.pesdk.backend.model.constant.RevertStrategy

/**
 * Base of the settings and state models. The values made by [value] are written to a Parcel in the
 * order they are declared and read back in that order.
 */
abstract class ImglySettings(parcel: Parcel?) : Parcelable, Cloneable {

    private val restoredValues: List<Any?>? = parcel?.readArrayList(javaClass.classLoader)
    private val values = ArrayList<Value<*>>()

    var stateHandler: StateHandler? = null
        internal set

    open fun onCreate() {}

    fun <T : ImglySettings> getStateModel(type: Class<T>): T = stateHandler!!.getStateModel(type)

    fun <T : ImglySettings> getStateModel(type: KClass<T>): T = getStateModel(type.java)

    fun dispatchEvent(event: String) {
        stateHandler?.dispatchEvent(event)
    }

    fun hasFeature(feature: Feature): Boolean = License.hasFeature(feature)

    open fun isAllowedWithLicensed(): Boolean = true

    open fun hasNonDefaults(): Boolean = false

    /**
     * A persisted value. The lock lambdas run around each read and write after construction.
     */
    @Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
    protected fun <T> value(
        initial: T,
        revertStrategy: RevertStrategy = RevertStrategy.NONE,
        readLock: () -> Unit = {},
        readUnlock: () -> Unit = {},
        writeLock: () -> Unit = {},
        writeUnlock: () -> Unit = {}
    ): ReadWriteProperty<Any?, T> {
        var current = initial
        if (restoredValues != null) {
            val restored = restoredValues[values.size]
            current = if (initial is MutableList<*> && restored is List<*>) {
                (initial as MutableList<Any?>).apply { clear(); addAll(restored) } as T
            } else restored as T
        }
        return Value(current, readLock, readUnlock, writeLock, writeUnlock).also { values.add(it) }
    }

    private class Value<T>(
        private var current: T,
        private val readLock: () -> Unit,
        private val readUnlock: () -> Unit,
        private val writeLock: () -> Unit,
        private val writeUnlock: () -> Unit
    ) : ReadWriteProperty<Any?, T> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = read()

        fun read(): T {
            readLock()
            try {
                return current
            } finally {
                readUnlock()
            }
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            writeLock()
            try {
                current = value
            } finally {
                writeUnlock()
            }
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeList(values.map { it.read() })
    }

    override fun describeContents(): Int = 0
}
