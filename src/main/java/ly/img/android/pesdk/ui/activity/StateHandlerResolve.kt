package ly.img.android.pesdk.ui.activity

import kotlin.properties.ReadOnlyProperty
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable

/**
 * Reads the model [T] from the bindable's state handler.
 */
inline fun <reified T : ImglySettings> stateHandlerResolve() = ReadOnlyProperty<StateHandlerBindable, T> { thisRef, _ ->
    thisRef.stateHandler.getStateModel(T::class.java)
}
