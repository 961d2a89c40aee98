// Stand-in for Room's CoroutinesRoom (obfuscated name called by PresetDao.java): suspend writes
// and flows that query when collected and again after each write to one of their tables.
package androidx.room

import f0.r_2
import java.util.concurrent.Callable
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.map

/**
 * Both calls ignore inTransaction and run on the caller's context; Room moves such work to the
 * database's own dispatchers.
 */
object a_2 {
    /** execute */
    @JvmStatic
    suspend fun <R> b(db: r_2, inTransaction: Boolean, callable: Callable<R>): R = callable.call()

    /** createFlow */
    @JvmStatic
    fun <R> a(db: r_2, inTransaction: Boolean, tableNames: Array<String>, callable: Callable<R>): Flow<R> =
        callbackFlow {
            val observer: (Set<String>) -> Unit = { changed ->
                if (tableNames.any { it in changed }) trySend(Unit)
            }
            db.addObserver(observer)
            trySend(Unit)
            awaitClose { db.removeObserver(observer) }
        }.conflate().map { callable.call() }
}
