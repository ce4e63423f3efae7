package ly.img.android.pesdk.backend.model;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * The event handlers of one class, by event name, as called by an {@link EventSetInterface}.
 */
public interface EventAccessorInterface {

    @NonNull
    Map<String, Call> getSynchronyCalls();

    @NonNull
    Map<String, Call> getMainThreadCalls();

    @NonNull
    Map<String, Call> getWorkerThreadCalls();

    @NonNull
    Call getInitCall();

    interface Call {
        void invoke(EventSetInterface caller, Object rawObject, boolean isRevert);
    }
}
