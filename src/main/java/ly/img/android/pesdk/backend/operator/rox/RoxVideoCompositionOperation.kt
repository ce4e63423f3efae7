package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.sound.AudioCompositionPCMData
import ly.img.android.pesdk.backend.decoder.sound.AudioSourcePlayer
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * Keeps the preview audio of the composition in step with play, seek and export, and walks the
 * composition frame by frame during an export. Whoever creates it registers it with the
 * [StateHandler]; it registers the audio mix and the player it owns.
 */
class RoxVideoCompositionOperation(stateHandler: StateHandler, private val renderer: VideoFrameRenderer = VideoFrameRenderer()) {

    private val videoState = stateHandler.getStateModel(VideoState::class.java)
    private val trimSettings = stateHandler.getStateModel(TrimSettings::class.java)
    private val compositionSettings = stateHandler.getStateModel(VideoCompositionSettings::class.java)
    /**
     * Both are owned by this operation; registering them lets their own event methods run.
     */
    private val audioData = AudioCompositionPCMData(stateHandler, true)
    private val player = AudioSourcePlayer(stateHandler, audioData)

    /**
     * Volatile, because the export flag is set by one event and read by others that may run on
     * other threads.
     */
    @Volatile
    private var isExporting = false
    /**
     * Composition time of the next frame to export. Each export starts it at the trim start, not
     * at zero.
     */
    private var exportPositionInNano = 0L

    /** The part of the last frame; null makes the next frame choose it again from the list. */
    @Volatile
    private var currentPart: CompositionPart? = null

    init {
        stateHandler.register(audioData)
        stateHandler.register(player)
    }

    /** Plays the audio while the preview plays, unless it seeks or an export runs. */
    @OnEvent("EditorSaveState.EXPORT_START", "EditorSaveState.EXPORT_DONE", "VideoState.SEEK_START", "VideoState.SEEK_STOP", "VideoState.VIDEO_START", "VideoState.VIDEO_STOP")
    fun onAudioStateShouldChange() {
        if (videoState.isPlaying && !videoState.isSeeking && !isExporting) {
            player.play(videoState.presentationTimeInNano)
        } else {
            player.pause()
        }
    }

    @OnEvent("EditorSaveState.EXPORT_START")
    fun onVideoExportStarts() {
        // Set before the call below, so the preview audio pauses for the export.
        isExporting = true
        exportPositionInNano = trimSettings.startTimeInNanoseconds
        // Forces the first frame to look its part up, because the previous export may have ended
        // in another part.
        currentPart = null
        onAudioStateShouldChange()
    }

    /** Hands the renderer the frame at the export position, then moves on one frame. */
    @OnEvent("VideoState.REQUEST_NEXT_FRAME")
    fun onVideoExportRequestNextFrame() {
        // Frame requests outside an export are ignored.
        if (!isExporting) return
        // The last part is reused while the position is before its end. Past its end, the part is
        // looked up again. If no part covers the position, nothing is rendered and the position
        // does not advance.
        val part = currentPart?.takeIf { exportPositionInNano < it.globalEndInNano }
            ?: compositionSettings.getPart(exportPositionInNano) ?: return
        currentPart = part
        // Source time is the trim start plus the offset into the part. For example, a part at
        // 2..3.5s trimmed from 0.5s, asked for at 3s, renders source time 1.5s.
        renderer.render(part.videoSource, part.trimStartInNano + exportPositionInNano - part.globalStartInNano)
        exportPositionInNano += VideoFrameRenderer.FRAME_DURATION_IN_NANO
    }

    @OnEvent("EditorSaveState.EXPORT_DONE")
    fun onVideoExportDone() {
        // Cleared before the call below, so the preview audio may resume if the preview is
        // playing.
        isExporting = false
        onAudioStateShouldChange()
    }

    @OnEvent("LoadSettings.SOURCE")
    fun sourceChanged() {
        // The cached part may no longer match the list, so the next frame looks it up again.
        currentPart = null
    }

    @OnEvent("VideoCompositionSettings.VIDEO_LIST_CHANGED")
    fun onVideoReorder() {
        currentPart = null
    }

    @OnEvent("EditorShowState.RESUME")
    fun onResumeEditor() {
        currentPart = null
    }
}
