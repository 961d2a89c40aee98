// Stand-in for Room's RoomSQLiteQuery (obfuscated name called by PresetDao.java): a query's SQL and
// the arguments bound to it.
package f0

class u_2 private constructor(val sql: String, argCount: Int) {
    internal val args = arrayOfNulls<Long>(argCount)

    /** bindLong */
    fun w0(index: Int, value: Long) {
        args[index - 1] = value
    }

    /**
     * Does nothing; Room returns the query to a shared pool.
     */
    fun release() = Unit

    companion object {
        /** acquire */
        @JvmStatic
        fun c(sql: String, argCount: Int) = u_2(sql, argCount)
    }
}
