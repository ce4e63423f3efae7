/*
 * Connects source-loading events to VideoCompositionSettings. LoadSettings.SOURCE calls
 * onSourceChanged from the synchrony table, while LoadState.SOURCE_INFO calls
 * onSourceInfoAvailable from the main-thread table. The init call replays both when the caller
 * reports them and keeps the same split: the source change runs on the current thread and the
 * source info handler is handed to ThreadUtils.runOnMainThread.
 */
package ly.img.android.pesdk.backend.model.state;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * All {@link ly.img.android.pesdk.backend.model.EventSet}s
 * which are implemented in class {@link ly.img.android.pesdk.backend.model.state.VideoCompositionSettings}
 * and all parent classes except 'Object' as well.
 */
public class $VideoCompositionSettings_EventAccessor implements EventAccessorInterface {


	/**
	 * Static and shared by every instance; filled once in the static block below.
	 */
	private final static TreeMap<String, Call> synchronyCalls = new TreeMap<>();
	private final static TreeMap<String, Call> mainThreadCalls;
	private final static TreeMap<String, Call> workerThreadCalls;
	private static EventAccessorInterface.Call initCall;

	static {
		synchronyCalls.put("LoadSettings.SOURCE", (caller, rawObject, isRevert) -> {
			VideoCompositionSettings object = ((VideoCompositionSettings) rawObject);

			object.onSourceChanged();
		});

		mainThreadCalls = new TreeMap<>();

		// Registered in the main-thread table, unlike the source change above.
		mainThreadCalls.put("LoadState.SOURCE_INFO", (caller, rawObject, isRevert) -> {
			VideoCompositionSettings object = ((VideoCompositionSettings) rawObject);

			object.onSourceInfoAvailable();
		});

		workerThreadCalls = new TreeMap<>();

		initCall = (caller, rawObject, isRevert) -> {
			VideoCompositionSettings object = ((VideoCompositionSettings) rawObject);
			// Checked first, so onSourceChanged has finished before the source info callback is
			// handed to the main thread.
			if (caller.hasInitCall("LoadSettings.SOURCE")) {
				object.onSourceChanged();
			}
			if (caller.hasInitCall("LoadState.SOURCE_INFO")) {
				// Wrapped in runOnMainThread to match the main-thread registration of this event
				// instead of calling it on the init caller's thread.
				ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
					@Override
					public void run() {
						object.onSourceInfoAvailable();
					}
				});
			}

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
		return mainThreadCalls;
	}

	@NonNull
	@Override
	public Map<String, Call> getWorkerThreadCalls() {
		// Empty map: no worker-thread handlers are registered for this class.
		return workerThreadCalls;
	}

	@NonNull
	@Override
	public Call getInitCall() {
		return initCall;
	}
}
