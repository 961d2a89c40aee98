// Stand-in for Room's RoomDatabase, under the obfuscated name that app/preset/PresetDao.java
// calls: transactions on android.database.sqlite and change notices for the tables a write touched.
package f0

import android.database.sqlite.SQLiteDatabase
import java.util.concurrent.CopyOnWriteArraySet

open class r_2(val database: SQLiteDatabase, private val tables: Set<String>) {
    private val observers = CopyOnWriteArraySet<(Set<String>) -> Unit>()
    private val touched = ThreadLocal.withInitial { mutableSetOf<String>() }

    /** beginTransaction */
    fun e() = database.beginTransaction()

    /** setTransactionSuccessful */
    fun D() = database.setTransactionSuccessful()

    /** endTransaction; observers hear of the written tables once the outermost one ends. */
    fun i() {
        database.endTransaction()
        // Observers run here at once, on this thread; Room's tracker notifies them later, on its
        // own executor.
        if (!database.inTransaction()) {
            val changed = touched.get().toSet()
            touched.get().clear()
            if (changed.isNotEmpty()) observers.forEach { it(changed) }
        }
    }

    internal fun wrote(sql: String) {
        touched.get() += tables.filter { Regex("\\b$it\\b").containsMatchIn(sql) }
    }

    internal fun addObserver(observer: (Set<String>) -> Unit) = observers.add(observer)

    internal fun removeObserver(observer: (Set<String>) -> Unit) = observers.remove(observer)
}
