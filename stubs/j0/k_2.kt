// Stand-in for Room's SupportSQLiteStatement, under the obfuscated name PresetDao.java calls:
// a compiled android.database.sqlite statement and its binds.
package j0

import android.database.sqlite.SQLiteStatement

open class k_2(internal val statement: SQLiteStatement) {
    /** bindNull */
    fun H0(index: Int) = statement.bindNull(index)

    /** bindString */
    fun l0(index: Int, value: String) = statement.bindString(index, value)

    /** bindLong */
    fun w0(index: Int, value: Long) = statement.bindLong(index, value)

    /** bindDouble */
    fun h(index: Int, value: Double) = statement.bindDouble(index, value)

    /** executeUpdateDelete: the number of rows changed */
    open fun B(): Int = statement.executeUpdateDelete()
}
