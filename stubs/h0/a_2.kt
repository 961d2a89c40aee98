// Stand-in for Room's CursorUtil (obfuscated name called by PresetDao.java).
package h0

import android.database.Cursor

object a_2 {
    /** getColumnIndexOrThrow */
    @JvmStatic
    fun e(cursor: Cursor, name: String): Int = cursor.getColumnIndexOrThrow(name)
}
