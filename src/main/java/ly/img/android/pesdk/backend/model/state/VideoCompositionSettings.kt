package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.MainThread
import java.util.UUID
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.ReplaceWith
import kotlin.concurrent.read
import kotlin.concurrent.write
import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.CompositionPartUpdateListener
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.kotlin_extension.weak
import ly.img.android.pesdk.utils.DataSourceArrayList
import ly.img.android.pesdk.utils.WeakCallSet
import ly.img.android.pesdk.utils.clamp
import ly.img.android.pesdk.utils.floorMod

/**
 * Holds the state settings for a the video composition
 */
open class VideoCompositionSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {
    /**
     * This class hold the state of a single video in the composition list
     *
     * @param videoSource             source of the video
     * @param trimStartInNanoseconds  part of the video we want to use. (in nanoseconds)
     * @param trimEndInNanoseconds    part of the video we want to use. (in nanoseconds)
     */
    @Deprecated(
        "Class Moved to ly.img.android.pesdk.backend.model.VideoPart",
        ReplaceWith("ly.img.android.pesdk.backend.model.VideoPart")
    )
    class VideoPart(
        videoSource: VideoSource,
        trimStartInNanoseconds: Long = 0,
        trimEndInNanoseconds: Long = -1
    ) : ly.img.android.pesdk.backend.model.VideoPart(videoSource, trimStartInNanoseconds, trimEndInNanoseconds) {

        /**
         * This class hold the state of a single video in the composition list
         *
         * @param uri                     source of the video
         * @param trimStartInNanoseconds  part of the video we want to use. (in nanoseconds)
         * @param trimEndInNanoseconds    part of the video we want to use. (in nanoseconds)
         */
        constructor(uri: Uri, trimStartInNanoseconds: Long = 0, trimEndInNanoseconds: Long = -1) : this(
            VideoSource
                .create(uri), trimStartInNanoseconds, trimEndInNanoseconds
        )
    }

    private val videoState by lazy { getStateModel(VideoState::class.java) }

    private val trimSettings by lazy { getStateModel(TrimSettings::class) }

    /**
     * The list takes its read and write locks from videoLock through these callbacks, so persisted
     * state and direct access both go through the same fair lock.
     */
    private var videosValue by value(
        DataSourceArrayList<CompositionPart>(true),
        RevertStrategy.NONE,
        readLock = ::acquirePartListReadLock,
        readUnlock = ::releasePartListReadLock,
        writeLock = ::acquirePartListWriteLock,
        writeUnlock = ::releasePartListWriteLock
    )
    val videos: List<CompositionPart>
        get() = videosValue

    private val videoLock = ReentrantReadWriteLock(true)
    /**
     * Gives 1 instead of 0 for an empty list, so the stop time is never zero.
     */
    val stopInNano: Long
        @JvmName("getStopInNano")
        get() = videos.lastOrNull()?.globalEndInNano ?: 1

    val durationInNano: Long
        @JvmName("getDurationInNano")
        get() = (videos.lastOrNull()?.globalEndInNano ?: 0) - (videos.firstOrNull()?.globalStartInNano ?: 0)

    final override fun isAllowedWithLicensed(): Boolean = hasFeature(Feature.COMPOSITION)

    fun getPartIndex(atTimeInNano: Long, offset: Int = 0, loop: Boolean = false): Int =
        videoLock.read {
            internalGetIndex(atTimeInNano, offset, loop)
        }

    fun getPart(
        atTimeInNano: Long,
        offset: Int = 0,
        loop: Boolean = false,
        ignoreTrim: Boolean = false
    ): CompositionPart? =
        videoLock.read {
            videos.getOrNull(internalGetIndex(atTimeInNano, offset, loop, ignoreTrim))
        }

    private fun internalGetIndex(
        atTimeInNano: Long,
        offset: Int = 0,
        loop: Boolean = false,
        ignoreTrim: Boolean = false
    ): Int {
        return videoLock.read {
            val trimStart = if (ignoreTrim) 0L else trimSettings.startTimeInNanoseconds
            // A negative trim end means no end is set, so the whole composition length is used.
            val trimEnd = trimSettings.endTimeInNanoseconds.takeUnless { ignoreTrim || it < 0 }
                    ?: durationInNano

            val targetTimeInNano = if (loop) {
                // With loop, the time is wrapped into the trim window: trimStart 2s, trimEnd 5s,
                // atTime 7s gives 2 + (5 % 3) = 4s. The window length is raised to at least 1 so
                // an empty window cannot divide by zero.
                trimStart + (atTimeInNano - trimStart) % butMin(trimEnd - trimStart, 1)
            } else {
                // Without loop, a time outside the trim window has no part and gives -1.
                if (atTimeInNano !in trimStart..trimEnd) {
                    return -1
                }
                atTimeInNano
            }
            var result = -1
            var first = -1
            var end = -1
            var time = 0L
            // Part starts are summed from zero here instead of read from globalStartInNano, so the
            // scan does not walk the prevItem chain for every part.
            videos.forEachIndexed { index, current ->
                val start = time
                // first is the first part that ends at or after trimStart; end is the last part
                // that starts at or before trimEnd. Only indices between them count as inside the
                // trim window.
                if (current.globalEndInNano >= trimStart && first == -1) {
                    first = index
                }
                if (start <= trimEnd) {
                    end = index
                }
                if (start <= targetTimeInNano) {
                    result = index
                }
                time += current.trimDurationInNano
            }
            if (result < 0) {
                return -1
            }
            result = if (loop) {
                // With loop, the offset wraps inside the parts that overlap the trim window: first
                // 1, end 3, result 3, offset 1 gives 1 + floorMod(3, 3) = 1. The modulus is at
                // least 1 so an empty range cannot divide by zero.
                first + floorMod(result + offset - first, butMin(end - first + 1, 1))
            } else {
                result + offset
            }
            // An offset that moves past the trimmed range gives -1 rather than a part hidden by
            // the trim.
            if (result !in first..end) {
                result = -1
            }
            result
        }
    }


    override fun onCreate() {
        super.onCreate()
        getStateModel(LoadState::class.java).videoSource?.let { source ->
            if (source.sourceType != VideoSource.SOURCE_TYPE.EMPTY &&
                videosValue.size == 0
            ) {
                // The source that was loaded becomes the only part, but only when the list did not
                // already come back from saved state.
                videosValue.add(CompositionPartImpl(ly.img.android.pesdk.backend.model.VideoPart(source)))
            }
        }
        // Parts read back from a parcel hold a weak settings reference that is not saved, so it is
        // set again here; without it the prev and next getters return null.
        videosValue.forEach { (it as CompositionPartImpl).settings = this }

        videoState.durationInNano = videos.lastOrNull()?.globalEndInNano ?: -1
    }


    /**
     * Add a Video to the video list
     *
     * @param videoPart the part you want to add
     */
    fun addCompositionPart(videoPart: ly.img.android.pesdk.backend.model.VideoPart) {
        // The first part added also becomes the load source, unless a source was set before.
        if (videosValue.isEmpty()) {
            getStateModel(LoadSettings::class).takeIf { it.source == null }
                    ?.let {
                        it.source = videoPart.videoSource.sourceAsUri
                    }
        }

        if (isAllowedWithLicensed()) {
            videoLock.write {
                videosValue.add(
                    CompositionPartImpl(videoPart).also {
                        it.settings = this@VideoCompositionSettings
                    }
                )
            }
            onUpdateVideoTime()
            dispatchEvent(Event.VIDEO_ADDED)
            dispatchEvent(Event.VIDEO_LIST_CHANGED)
        }
    }

    private var sourceChanged = false

    @OnEvent("LoadSettings.SOURCE")
    protected fun onSourceChanged() {
        sourceChanged = true
    }

    @OnEvent("LoadState.SOURCE_INFO")
    @MainThread
    protected fun onSourceInfoAvailable() {
        val current = readVideoList { videos.firstOrNull() }
        // Source info that arrives again without a source change leaves a list that already has
        // parts alone.
        if (!sourceChanged && current != null) {
            return
        }
        val source = getStateModel(LoadState::class.java).videoSource ?: return
        if (source.sourceType != VideoSource.SOURCE_TYPE.EMPTY) {
            // A new source replaces the whole list; the same source only has its trim cleared.
            // Either way the global trim is kept, since false is passed to onUpdateVideoTime.
            if (current?.videoSource != source) {
                videoLock.write {
                    videosValue.clear()
                    videosValue.add(CompositionPartImpl(ly.img.android.pesdk.backend.model.VideoPart(source)).also {
                        it.settings = this@VideoCompositionSettings
                    })
                }
                dispatchEvent(Event.VIDEO_LIST_CHANGED)
            } else if (current != null && current.isTrimmed) {
                current.trimStartInNano = 0
                current.trimEndInNano = -1
            }
            // This runs with resetTrim false, so the global trim window stays as it was.
            onUpdateVideoTime(false)
        }
        sourceChanged = false
    }

    /**
     * Move a compositionPart to the new position
     *
     * @param part  the CompositionPart to whant be moved
     * @param toPos the new position
     */
    fun moveCompositionParts(part: CompositionPart, toPos: Int) {
        videoLock.write {
            // remove and add run under one write lock, so readers never see the list without the
            // part. toPos is read after the removal, so it counts positions in the shorter list.
            videosValue.remove(part)
            videosValue.add(toPos, part)
        }
        dispatchEvent(Event.VIDEO_LIST_CHANGED)
    }

    /**
     * Swaps two CompositionPart
     *
     * @param part First compositionPart
     * @param with Second compositionPart
     */
    fun swapCompositionParts(part: CompositionPart, with: CompositionPart) {
        videoLock.write {
            val partOneIndex = videos.indexOf(part)
            val partTwoIndex = videos.indexOf(with)
            if (partOneIndex >= 0 && partTwoIndex >= 0 && partOneIndex != partTwoIndex) {
                videosValue.swap(partOneIndex, partTwoIndex)
            }
        }
        // The event fires even when nothing was swapped, for example on an unknown part or the
        // same part twice.
        dispatchEvent(Event.VIDEO_LIST_CHANGED)
    }

    /**
     * Swaps two CompositionParts
     *
     * @param partOneIndex first index
     * @param partTwoIndex second index
     */
    fun swapCompositionParts(partOneIndex: Int, partTwoIndex: Int) {
        videoLock.write {
            if (partOneIndex >= 0 && partTwoIndex >= 0 && partOneIndex != partTwoIndex) {
                videosValue.swap(partOneIndex, partTwoIndex)
            }
        }
        dispatchEvent(Event.VIDEO_LIST_CHANGED)
    }

    /**
     * Runs the action with the CompositionPart list while holding the read lock.
     */
    inline fun <T> readVideoList(action: (List<CompositionPart>) -> T): T {
        acquirePartListReadLock()
        try {
            return action(videos)
        } finally {
            releasePartListReadLock()
        }
    }

    /**
     * Get the CompositionPart list for read
     *
     * This method increases the read lock counter for the video composition list.
     * This method should ALWAYS be invoked from the same thread that later releases the lock.
     *
     * The write lock will stall until all read locks are released.
     * That means if the system want so write to the video composition list, we will stall until all
     * read locks are released. This means, always be sure to call [releasePartListReadLock] at the
     * end so that you do not block the write access for too long.
     */
    fun acquirePartListReadLock() {
        videoLock.readLock().lock()
    }

    /**
     * This method decrease the read lock counter for the video composition list.
     * A pending write lock can proceed once all read locks are released.
     *
     * Standard use cases:
     * acquirePartListReadLock()
     * try {
     *     // use video list
     * } finally {
     *     releasePartListReadLock()
     * }
     */
    fun releasePartListReadLock() {
        videoLock.readLock().unlock()
    }

    /**
     * This method acquire write lock for the video composition list.
     * The write lock will stall until all read lock are released.
     * It also will stall for any other write lock.
     */
    internal fun acquirePartListWriteLock() {
        videoLock.writeLock().lock()
    }

    /**
     * This method release write lock for the video composition list.
     */
    internal fun releasePartListWriteLock() {
        videoLock.writeLock().unlock()
    }

    /**
     * Remove a CompositionPart from the video list
     *
     * @param videoPart the CompositionPart you want to remove from the list
     */
    fun removeCompositionPart(videoPart: CompositionPart?) {
        if (videoPart != null) {
            videoLock.write {
                videosValue.remove(videoPart)
            }
            dispatchEvent(Event.VIDEO_REMOVED)
            dispatchEvent(Event.VIDEO_LIST_CHANGED)
            onUpdateVideoTime()
        }
    }

    /**
     * Clears the video list
     */
    fun deleteAllVideos() {
        videoLock.write {
            videosValue.clear()
        }
        dispatchEvent(Event.VIDEO_REMOVED)
        dispatchEvent(Event.VIDEO_LIST_CHANGED)
        onUpdateVideoTime()
    }

    private fun onUpdateVideoTime(resetTrim: Boolean = true) {
        // The duration stored in the video state is the last part's end minus one, and 1 when the
        // list is empty. onCreate writes the end itself, or -1, so the two differ by one
        // nanosecond.
        videoState.durationInNano = (videos.lastOrNull()?.globalEndInNano?.minus(1L)) ?: 1L
        // Any change to the list or to a part's trim drops the global trim back to full length;
        // the window could otherwise point past the new end.
        if (resetTrim) {
            trimSettings.setStartTimeInNanoseconds(0)
            trimSettings.setEndTimeInNanoseconds(-1)
        }

        dispatchEvent(Event.VIDEO_TIME_CHANGED)
    }

    override fun hasNonDefaults(): Boolean {
        val initialVideo = getStateModel(LoadState::class.java).videoSource
        val firstVideoPart = videos.firstOrNull()
        // Defaults are an empty list, or one untrimmed part whose source is the one that was
        // loaded.
        return !(videos.size <= 1 && (firstVideoPart == null ||
            firstVideoPart.videoSource == initialVideo && !firstVideoPart.isTrimmed))
    }

    public override fun clone(): Any {
        return super.clone()
    }

    @ImglyEvents
    object Event {
        private const val CLASS = "VideoCompositionSettings"

        /**
         * Will be dispatched when a video was added to the list.
         */
        const val VIDEO_ADDED = CLASS + ".VIDEO_ADDED"

        /**
         * Will be dispatched when a video was removed from the list.
         */
        const val VIDEO_REMOVED = CLASS + ".VIDEO_REMOVED"

        /**
         * Will be dispatched when the list was changed.
         */
        const val VIDEO_LIST_CHANGED = CLASS + ".VIDEO_LIST_CHANGED"

        /**
         * Will be dispatched when the timing of the composition changes.
         */
        const val VIDEO_TIME_CHANGED = CLASS + ".VIDEO_START_TIME"

        /**
         * Will be dispatched when a state reverts to its last backup.
         */
        const val STATE_REVERTED = CLASS + ".STATE_REVERTED"

    }


    /**
     * A list entry with its own trim. Equality and hash use only the uuid, so two entries for the
     * same video with the same trim are still different parts, and the uuid survives parceling.
     */
    private class CompositionPartImpl(
        videoPart: ly.img.android.pesdk.backend.model.VideoPart,
        private val uuid: String = UUID.randomUUID().toString()
    ) : DataSourceArrayList.ListInfo<CompositionPart>, Parcelable, CompositionPart {

        private class ListenerSet : WeakCallSet<CompositionPartUpdateListener>(), CompositionPartUpdateListener {
            override fun onCompositionPartTrimUpdated(part: CompositionPart) {
                forEach {
                    it.onCompositionPartTrimUpdated(part)
                }
            }
        }

        constructor(parcel: Parcel) : this(
            parcel.readParcelable<ly.img.android.pesdk.backend.model.VideoPart>(
                ly.img.android.pesdk.backend.model.VideoPart::class.java.classLoader
            )!!,
            parcel.readString()!!
        )

        private val listeners = ListenerSet()

        override val videoSource = videoPart.videoSource
        override val audioSource = AudioSource.create(videoSource)

        override var trimStartInNano = videoPart.trimStartInNanoseconds
            set(value) {
                field = value
                onChanged()
            }

        /**
         * A trim end of 0 or less means no end was given, so the source duration is used, and 0
         * when the format info is unknown.
         */
        override var trimEndInNano = videoPart.trimEndInNanoseconds.takeIf { it > 0 } ?: videoSource.fetchFormatInfo()?.durationInNano ?: 0L
            set(value) {
                field = value
                onChanged()
            }

        var settings by weak<VideoCompositionSettings>()

        /**
         * The list sets the neighbours. They are read under the owner's read lock, and read as
         * null once the weakly held settings are gone.
         */
        override var prevItem: CompositionPart? = null
            get() = settings?.videoLock?.read { field }

        override var nextItem: CompositionPart? = null
            get() = settings?.videoLock?.read { field }

        override val isLast: Boolean
            get() = nextItem == null

        override val isTrimmed: Boolean
            get() = !(trimStartInNano == 0L && trimEndInNano == videoSource.fetchFormatInfo()?.durationInNano ?: 0L)

        override val globalStartInNano: Long
            get() = prevItem?.globalEndInNano ?: 0L

        override val globalEndInNano: Long
            get() = globalStartInNano + trimDurationInNano
        override val trimDurationInNano: Long
            get() = if (trimEndInNano > 0) trimEndInNano - trimStartInNano else durationInNano
        val durationInNano: Long
            get() = videoSource.fetchFormatInfo()?.durationInNano ?: 0L

        private fun onChanged() {
            // A trim change on one part moves every later global time, so the whole composition is
            // updated and its global trim is reset.
            settings?.onUpdateVideoTime()
            listeners.onCompositionPartTrimUpdated(this)
        }

        override fun addListener(listener: CompositionPartUpdateListener) {
            listeners.add(listener)
        }

        override fun removeListener(listener: CompositionPartUpdateListener) {
            listeners.remove(listener)
        }

        fun getInternalPresentationTimeInNano(globalPresentationTimeInNano: Long, clamp: Boolean): Long =
            (globalPresentationTimeInNano - globalStartInNano + trimStartInNano).run {
                if (clamp) clamp(this, trimStartInNano, trimEndInNano) else this
            }

        fun getGlobalPresentationTimeInNano(internalPresentationTimeInNano: Long): Long =
            internalPresentationTimeInNano + globalStartInNano - trimStartInNano

        override fun describeContents(): Int {
            return 0
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // Only the uuid is compared, so a part equals its own copy from a parcel.
            return uuid == (other as? CompositionPartImpl)?.uuid
        }

        override fun hashCode(): Int {
            return uuid.hashCode()
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The trim is written through a VideoPart and read back by the parcel constructor in
            // the same order: the part first, then the uuid.
            dest.writeParcelable(
                ly.img.android.pesdk.backend.model.VideoPart(this.videoSource, this.trimStartInNano, this.trimEndInNano),
                flags
            )
            dest.writeString(uuid)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<CompositionPartImpl> = object : Parcelable.Creator<CompositionPartImpl> {
                override fun createFromParcel(source: Parcel): CompositionPartImpl {
                    return CompositionPartImpl(source)
                }

                override fun newArray(size: Int): Array<CompositionPartImpl?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VideoCompositionSettings> = object : Parcelable.Creator<VideoCompositionSettings> {
            override fun createFromParcel(source: Parcel): VideoCompositionSettings {
                return VideoCompositionSettings(source)
            }

            override fun newArray(size: Int): Array<VideoCompositionSettings?> {
                return arrayOfNulls(size)
            }
        }
    }
}
