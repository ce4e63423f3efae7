/*
 * Maps editor lifecycle events and the mute setting to AudioSourcePlayer callbacks through static
 * tables keyed by event name. All four handlers sit in the synchrony table: pause, resume and
 * shutdown of EditorShowState call onAppPause, onAppResume and onAppStop, and
 * TrimSettings.MUTE_STATE calls onMuteChange. The main-thread and worker-thread tables are empty.
 * The init call only casts the object and invokes nothing, so none of these handlers is replayed
 * at init.
 */
package ly.img.android.pesdk.backend.decoder.sound;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

/**
 * All {@link ly.img.android.pesdk.backend.model.EventSet}s
 * which are implemented in class {@link ly.img.android.pesdk.backend.decoder.sound.AudioSourcePlayer}
 * and all parent classes except 'Object' as well.
 */
public class $AudioSourcePlayer_EventAccessor implements EventAccessorInterface {
    
    
    /**
     * Static and shared by every instance of this accessor; filled once in the static block below.
     */
    private final static TreeMap<String, Call> synchronyCalls = new TreeMap<>();
    private final static TreeMap<String, Call> mainThreadCalls;
    private final static TreeMap<String, Call> workerThreadCalls;
    private static EventAccessorInterface.Call initCall;
    
    static {
        // Each entry casts rawObject to AudioSourcePlayer, so any other type throws
        // ClassCastException; caller and isRevert are not used.
        synchronyCalls.put("EditorShowState.PAUSE", (caller, rawObject, isRevert) -> {
            AudioSourcePlayer object = ((AudioSourcePlayer) rawObject);
    
            object.onAppPause();
        });
        synchronyCalls.put("EditorShowState.RESUME", (caller, rawObject, isRevert) -> {
            AudioSourcePlayer object = ((AudioSourcePlayer) rawObject);
    
            object.onAppResume();
        });
        synchronyCalls.put("EditorShowState.SHUTDOWN", (caller, rawObject, isRevert) -> {
            AudioSourcePlayer object = ((AudioSourcePlayer) rawObject);
    
            object.onAppStop();
        });
        // The only entry keyed to a settings event rather than an EditorShowState lifecycle event.
        synchronyCalls.put("TrimSettings.MUTE_STATE", (caller, rawObject, isRevert) -> {
            AudioSourcePlayer object = ((AudioSourcePlayer) rawObject);

            object.onMuteChange();
        });
        
        mainThreadCalls = new TreeMap<>();
        
        workerThreadCalls = new TreeMap<>();
        
        // Does nothing beyond the cast, so a wrong object type still fails here with
        // ClassCastException.
        initCall = (caller, rawObject, isRevert) -> {
            AudioSourcePlayer object = ((AudioSourcePlayer) rawObject);
    
        };
    }
    
    @NonNull
    @Override
    public Map<String, Call> getSynchronyCalls() {
        return synchronyCalls;
    }
    
    @NonNull
    @Override
    public Map<String, Call> getMainThreadCalls() {
        // Empty map: this class registers no main-thread handlers.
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
