package ly.img.android.pesdk.backend.model.state.manager

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import ly.img.android.pesdk.backend.model.EventAccessorInterface
import ly.img.android.pesdk.backend.model.EventSetInterface
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * Creates each state model once and dispatches events to the registered objects, through the
 * `$<SimpleName>_EventAccessor` class beside each object's class.
 *
 * @param restored models read back from a Parcel, used instead of new ones.
 */
class StateHandler(vararg restored: ImglySettings) : EventSetInterface {

    private val models = HashMap<Class<*>, ImglySettings>()
    private val listeners = CopyOnWriteArrayList<Pair<Any, EventAccessorInterface>>()
    private val dispatchedEvents = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "StateHandler worker").apply { isDaemon = true } }

    init {
        restored.forEach { bind(it) }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : ImglySettings> getStateModel(type: Class<T>): T = synchronized(models) {
        models[type] as T? ?: bind(type.getDeclaredConstructor().newInstance())
    }

    private fun <T : ImglySettings> bind(model: T): T {
        models[model.javaClass] = model
        model.stateHandler = this
        model.onCreate()
        register(model)
        return model
    }

    /**
     * Registers an object for the events its accessor handles, and runs the accessor's init call.
     * An object without an accessor gets no calls.
     */
    fun register(obj: Any) {
        val accessor = generateSequence<Class<*>>(obj.javaClass) { it.superclass }.firstNotNullOfOrNull {
            try {
                Class.forName("${it.`package`?.name}.\$${it.simpleName}_EventAccessor")
            } catch (e: ClassNotFoundException) {
                null
            }
        }?.getDeclaredConstructor()?.newInstance() as EventAccessorInterface? ?: return
        listeners.add(obj to accessor)
        accessor.initCall.invoke(this, obj, false)
    }

    fun dispatchEvent(event: String) {
        dispatchedEvents.add(event)
        for ((obj, accessor) in listeners) {
            accessor.synchronyCalls[event]?.invoke(this, obj, false)
            accessor.mainThreadCalls[event]?.let { call ->
                ThreadUtils.runOnMainThread(object : ThreadUtils.MainThreadRunnable() {
                    override fun run() = call.invoke(this@StateHandler, obj, false)
                })
            }
            accessor.workerThreadCalls[event]?.let { call -> worker.execute { call.invoke(this, obj, false) } }
        }
    }

    override fun hasInitCall(event: String): Boolean = event in dispatchedEvents

    override fun setTimeOut(millis: Int, rawObject: Any, callback: EventSetInterface.TimeOutCallback) {
        ThreadUtils.mainHandler.postDelayed({ callback.invoke(this, rawObject) }, millis.toLong())
    }
}
