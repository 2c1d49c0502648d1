// Stand-in for the unserved library Anko (org.jetbrains.anko): only the members this app calls,
// doAsync { } and uiThread { }.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** The receiver of a doAsync block: a weak reference to the object doAsync was called on. */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

internal object AnkoExecutor {
    val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "anko-async").apply { isDaemon = true }
    }
    val mainHandler = Handler(Looper.getMainLooper())
}

/**
 * Runs [task] on a background thread. A throwable from the task goes to [exceptionHandler] when
 * one is given, else it is logged; either way it is also kept in the returned Future.
 */
fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = null,
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return AnkoExecutor.executor.submit<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            if (exceptionHandler != null) exceptionHandler(t) else Log.e("doAsync", "Uncaught in doAsync", t)
            throw t
        }
    }
}

/**
 * Posts [f] to the main looper. It runs only if the doAsync receiver is still reachable then;
 * returns false (and posts nothing) if it is already gone.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    if (weakRef.get() == null) return false
    AnkoExecutor.mainHandler.post {
        val ref = weakRef.get() ?: return@post
        f(ref)
    }
    return true
}
