// Stand-in for Anko's background task helpers (org.jetbrains.anko), which no reachable registry serves: only the members this app calls.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger

/**
 * What a background task sees: the object that started it. Held, not weakly referenced: the app starts
 * tasks from contexts that nothing else holds (a nested doAsync), and their uiThread step must still run.
 */
class AnkoAsyncContext<T>(val receiver: T)

private object BackgroundExecutor {
    private val count = AtomicInteger()

    // Daemon threads, so pending work never keeps the process (or a test JVM) alive.
    val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "async-task-${count.incrementAndGet()}").apply { isDaemon = true }
    }
}

/**
 * Runs [task] on a shared background pool. A throwable from the task goes to [exceptionHandler]
 * when one is given and is printed otherwise.
 */
fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = null,
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(this)
    return BackgroundExecutor.executor.submit(Callable {
        try {
            context.task()
        } catch (t: Throwable) {
            if (exceptionHandler != null) exceptionHandler(t) else t.printStackTrace()
        }
    })
}

/** Runs [f] with the receiver on the main thread: at once when already there, otherwise posted to the main looper. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val main = Looper.getMainLooper()
    if (Looper.myLooper() == main) f(receiver) else Handler(main).post { f(receiver) }
    return true
}
