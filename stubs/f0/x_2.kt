// Stand-in for Room's SharedSQLiteStatement (obfuscated name called by PresetDao.java): one
// compiled statement per SQL string, handed out by b() and returned by h().
package f0

import j0.k_2

abstract class x_2(private val db: r_2) {
    private var statement: k_2? = null

    /** The statement's SQL. */
    abstract fun e(): String

    /** acquire */
    fun b(): k_2 {
        // Reuses the one cached statement even while it is held; Room compiles a fresh one in that
        // case.
        val stmt = statement ?: Stmt(db, e()).also { statement = it }
        stmt.statement.clearBindings()
        return stmt
    }

    /** release */
    fun h(stmt: k_2) = Unit

    /** A statement that tells the database which tables it wrote. */
    internal class Stmt(private val db: r_2, private val sql: String) : k_2(db.database.compileStatement(sql)) {
        fun insert(): Long = statement.executeInsert().also { db.wrote(sql) }

        override fun B(): Int = super.B().also { db.wrote(sql) }
    }
}
