/*
 * Routes one named event to AudioCompositionPCMData through static lookup tables keyed by event
 * name. Only VideoCompositionSettings.VIDEO_REMOVED is handled, in the synchrony table, by calling
 * clearUnusedPcmCache; the main-thread and worker-thread tables stay empty. The init call runs the
 * same cleanup when caller.hasInitCall reports that event name.
 */
package ly.img.android.pesdk.backend.decoder.sound;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

/**
 * All {@link ly.img.android.pesdk.backend.model.EventSet}s
 * which are implemented in class {@link ly.img.android.pesdk.backend.decoder.sound.AudioCompositionPCMData}
 * and all parent classes except 'Object' as well.
 */
public class $AudioCompositionPCMData_EventAccessor implements EventAccessorInterface {


    /**
     * Static, so one table is shared by every instance of this accessor; it is filled once in the
     * static block below.
     */
    private final static TreeMap<String, Call> synchronyCalls = new TreeMap<>();
    private final static TreeMap<String, Call> mainThreadCalls;
    private final static TreeMap<String, Call> workerThreadCalls;
    private static EventAccessorInterface.Call initCall;

    static {
        // rawObject is cast without a check, so passing any other type throws ClassCastException;
        // caller and isRevert are ignored.
        synchronyCalls.put("VideoCompositionSettings.VIDEO_REMOVED", (caller, rawObject, isRevert) -> {
            AudioCompositionPCMData object = ((AudioCompositionPCMData) rawObject);

            object.clearUnusedPcmCache();
        });

        mainThreadCalls = new TreeMap<>();

        workerThreadCalls = new TreeMap<>();

        initCall = (caller, rawObject, isRevert) -> {
            AudioCompositionPCMData object = ((AudioCompositionPCMData) rawObject);
            // Mirrors the synchrony entry above, and runs only if the caller lists this event name
            // for init.
            if (caller.hasInitCall("VideoCompositionSettings.VIDEO_REMOVED")) {
                object.clearUnusedPcmCache();
            }

        };
    }

    @NonNull
    @Override
    public Map<String, Call> getSynchronyCalls() {
        // Returns the static map itself, not a copy, so a caller that changes it changes it for
        // all instances.
        return synchronyCalls;
    }

    @NonNull
    @Override
    public Map<String, Call> getMainThreadCalls() {
        return mainThreadCalls;
    }

    @NonNull
    @Override
    public Map<String, Call> getWorkerThreadCalls() {
        return workerThreadCalls;
    }

    @NonNull
    @Override
    public Call getInitCall() {
        return initCall;
    }
}
