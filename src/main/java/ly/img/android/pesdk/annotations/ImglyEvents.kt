package ly.img.android.pesdk.annotations

/**
 * Marks an object that holds event names. The event accessors are written by hand, not generated.
 */
@Target(AnnotationTarget.CLASS)
annotation class ImglyEvents

/**
 * Marks a handler of the given events; its `$X_EventAccessor` calls it.
 */
@Target(AnnotationTarget.FUNCTION)
annotation class OnEvent(vararg val value: String)
