package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch

object ThreadUtils {
    /**
     * The Handler is made on the first post, not when ThreadUtils loads.
     */
    internal val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Posts the runnable to the main Looper; it runs after the caller returns.
     */
    @JvmStatic
    fun runOnMainThread(runnable: MainThreadRunnable) {
        // Posts even on the main thread, so the runnable never runs inline.
        mainHandler.post(runnable)
    }

    abstract class MainThreadRunnable : Runnable

    /**
     * Hands one result from the thread that does a job to the thread that waits for it.
     */
    class ThreadSync<T> {
        private val done = CountDownLatch(1)
        @Volatile
        private var result: T? = null

        fun setResult(value: T) {
            // Written before countDown, so the waiter reads it after await returns.
            result = value
            done.countDown()
        }

        @Suppress("UNCHECKED_CAST")
        fun waitForJob(): T {
            // Waits with no timeout until setResult runs on another thread.
            done.await()
            return result as T
        }
    }
}
