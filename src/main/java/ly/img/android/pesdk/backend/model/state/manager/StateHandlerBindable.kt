package ly.img.android.pesdk.backend.model.state.manager

/**
 * An object that reads its state models from a [StateHandler].
 */
interface StateHandlerBindable {
    /**
     * Every property made by stateHandlerResolve reads this on each access, so it must be set
     * before the first read.
     */
    var stateHandler: StateHandler
}
