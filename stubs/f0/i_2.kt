// Stand-in for Room's EntityDeletionOrUpdateAdapter (obfuscated name called by PresetDao.java):
// binds an entity into its DELETE or UPDATE and runs it.
package f0

import j0.k_2

abstract class i_2<T>(db: r_2) {
    private val shared = object : x_2(db) {
        override fun e() = this@i_2.e()
    }

    protected abstract fun e(): String

    protected abstract fun i(stmt: k_2, entity: T)

    /** handle: the number of rows changed */
    fun j(entity: T): Int {
        val stmt = shared.b() as x_2.Stmt
        i(stmt, entity)
        return stmt.B()
    }
}
