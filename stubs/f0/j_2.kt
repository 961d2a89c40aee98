// Stand-in for Room's EntityInsertionAdapter (obfuscated name called by PresetDao.java): binds an
// entity into its INSERT and runs it.
package f0

import j0.k_2

abstract class j_2<T>(db: r_2) {
    private val shared = object : x_2(db) {
        override fun e() = this@j_2.e()
    }

    protected abstract fun e(): String

    protected abstract fun i(stmt: k_2, entity: T)

    /** insert */
    fun j(entity: T) {
        k(entity)
    }

    /** insertAndReturnId: the new row's id, or -1 when the row was ignored */
    fun k(entity: T): Long {
        val stmt = shared.b() as x_2.Stmt
        i(stmt, entity)
        return stmt.insert()
    }
}
