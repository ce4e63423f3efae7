/*
 * Binds export, playback, seek and source events to RoxVideoCompositionOperation. Synchrony
 * handlers call onAudioStateShouldChange for export start and done, video start and stop, and seek
 * start and stop; export start also calls onVideoExportStarts, a source change calls
 * sourceChanged, and REQUEST_NEXT_FRAME calls onVideoExportRequestNextFrame. Worker-thread
 * handlers react to editor resume and to changes of the video list, and on export done schedule
 * onVideoExportDone through caller.setTimeOut. The init call replays only the source change.
 */
package ly.img.android.pesdk.backend.operator.rox;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;

/**
 * All {@link ly.img.android.pesdk.backend.model.EventSet}s
 * which are implemented in class {@link ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation}
 * and all parent classes except 'Object' as well.
 */
public class $RoxVideoCompositionOperation_EventAccessor implements EventAccessorInterface {


	/**
	 * One static callback, passed to caller.setTimeOut by each EXPORT_DONE worker handler; it
	 * casts rawObject and calls onVideoExportDone.
	 */
	private final static EventSetInterface.TimeOutCallback onVideoExportDone = (caller, rawObject) -> {
		RoxVideoCompositionOperation object = ((RoxVideoCompositionOperation) rawObject);

		object.onVideoExportDone();
	};

	private final static TreeMap<String, Call> synchronyCalls = new TreeMap<>();
	private final static TreeMap<String, Call> mainThreadCalls;
	private final static TreeMap<String, Call> workerThreadCalls;
	private static EventAccessorInterface.Call initCall;

	static {
		// EXPORT_DONE has two entries: this synchrony one updates the audio state, and the
		// worker-thread one below defers onVideoExportDone by a timeout.
		synchronyCalls.put("EditorSaveState.EXPORT_DONE", (caller, rawObject, isRevert) -> {
			RoxVideoCompositionOperation object = ((RoxVideoCompositionOperation) rawObject);

			object.onAudioStateShouldChange();
		});
		// onAudioStateShouldChange is called before onVideoExportStarts, so the audio state is
		// updated first when an export begins.
		synchronyCalls.put("EditorSaveState.EXPORT_START", (caller, rawObject, isRevert) -> {
			RoxVideoCompositionOperation object = ((RoxVideoCompositionOperation) rawObject);

			object.onAudioStateShouldChange();
			object.onVideoExportStarts();
		});
		synchronyCalls.put("LoadSettings.SOURCE", (caller, rawObject, isRevert) -> {
			RoxVideoCompositionOperation object = ((RoxVideoCompositionOperation) rawObject);

			object.sourceChanged();
		});
		// Unlike the playback and seek entries, this one does not call onAudioStateShouldChange.
		synchronyCalls.put("VideoState.REQUEST_NEXT_FRAME", (caller, rawObject, isRevert) -> {
			RoxVideoCompositionOperation object = ((RoxVideoCompositionOperation) rawObject);

			object.onVideoExportRequestNextFrame();
		});
		// Seek start and stop share onAudioStateShouldChange with video start and stop and the
		// export events, so that method is reached from six different events.
		synchronyCalls.put("VideoState.SEEK_START", (caller, rawObject, isRevert) -> {
			RoxVideoCompositionOperation object = ((RoxVideoCompositionOperation) rawObject);

			object.onAudioStateShouldChange();
		});
		synchronyCalls.put("VideoState.SEEK_STOP", (caller, rawObject, isRevert) -> {
			RoxVideoCompositionOperation object = ((RoxVideoCompositionOperation) rawObject);

			object.onAudioStateShouldChange();
		});
		synchronyCalls.put("VideoState.VIDEO_START", (caller, rawObject, isRevert) -> {
			RoxVideoCompositionOperation object = ((RoxVideoCompositionOperation) rawObject);

			object.onAudioStateShouldChange();
		});
		synchronyCalls.put("VideoState.VIDEO_STOP", (caller, rawObject, isRevert) -> {
			RoxVideoCompositionOperation object = ((RoxVideoCompositionOperation) rawObject);

			object.onAudioStateShouldChange();
		});

		mainThreadCalls = new TreeMap<>();

		workerThreadCalls = new TreeMap<>();

		// Does not call onVideoExportDone directly; it asks the caller to run the shared callback
		// after a delay of 1000, in whatever unit setTimeOut uses.
		workerThreadCalls.put("EditorSaveState.EXPORT_DONE", (caller, rawObject, isRevert) -> {
			RoxVideoCompositionOperation object = ((RoxVideoCompositionOperation) rawObject);
			caller.setTimeOut(1000, object, onVideoExportDone);
		});
		// Registered in the worker-thread table, unlike the EditorShowState handlers of other
		// classes that use the synchrony table.
		workerThreadCalls.put("EditorShowState.RESUME", (caller, rawObject, isRevert) -> {
			RoxVideoCompositionOperation object = ((RoxVideoCompositionOperation) rawObject);

			object.onResumeEditor();
		});
		// A change of the video list in VideoCompositionSettings calls onVideoReorder.
		workerThreadCalls.put("VideoCompositionSettings.VIDEO_LIST_CHANGED", (caller, rawObject, isRevert) -> {
			RoxVideoCompositionOperation object = ((RoxVideoCompositionOperation) rawObject);

			object.onVideoReorder();
		});

		// Replays only LoadSettings.SOURCE; export, playback, seek and worker-thread events have
		// no replay at init.
		initCall = (caller, rawObject, isRevert) -> {
			RoxVideoCompositionOperation object = ((RoxVideoCompositionOperation) rawObject);
			if (caller.hasInitCall("LoadSettings.SOURCE")) {
				object.sourceChanged();
			}

		};
	}

	@NonNull
	@Override
	public Map<String, Call> getSynchronyCalls() {
		// Returns the static map itself, shared by all instances, not a copy.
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
