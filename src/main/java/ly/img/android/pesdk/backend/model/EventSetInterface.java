package ly.img.android.pesdk.backend.model;

/**
 * Dispatches events to the objects registered with it.
 */
public interface EventSetInterface {

    /**
     * @return true when the event was already dispatched, so an object registered late catches up on it.
     */
    boolean hasInitCall(String event);

    /**
     * Calls the callback with the object once the time has passed.
     */
    void setTimeOut(int millis, Object rawObject, TimeOutCallback callback);

    interface TimeOutCallback {
        void invoke(EventSetInterface caller, Object rawObject);
    }
}
