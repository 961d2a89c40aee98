// Stand-in for Room's DBUtil (obfuscated name called by PresetDao.java): runs a query with its
// bound arguments.
package h0

import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.os.CancellationSignal
import f0.r_2
import f0.u_2

/**
 * maybeCopy is ignored; Room may copy a large windowed cursor into memory.
 */
object b_2 {
    /** query */
    @JvmStatic
    fun b(db: r_2, query: u_2, maybeCopy: Boolean, signal: CancellationSignal?): Cursor =
        db.database.rawQueryWithFactory({ _, driver, table, program ->
            query.args.forEachIndexed { i, v -> if (v == null) program.bindNull(i + 1) else program.bindLong(i + 1, v) }
            SQLiteCursor(driver, table, program)
        }, query.sql, null, null, signal)
}
