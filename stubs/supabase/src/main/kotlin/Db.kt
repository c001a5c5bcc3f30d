// Stands in for the Supabase backend (auth, PostgREST, storage, realtime) for local runs and tests.
// Db.kt: JDBC connections to the stand-in's PostgreSQL and the public schema's tables, columns and foreign keys.
package supabasestub

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.util.concurrent.LinkedBlockingQueue

class ForeignKey(val name: String, val table: String, val column: String, val refTable: String, val refColumn: String)

class TableInfo(val name: String, val columns: LinkedHashMap<String, String>, val udtNames: Map<String, String>)

class Db(private val url: String) {
    private val idle = LinkedBlockingQueue<Connection>()
    lateinit var tables: Map<String, TableInfo>
    lateinit var foreignKeys: List<ForeignKey>

    private fun open(): Connection = DriverManager.getConnection(url).apply {
        createStatement().use { it.execute("set time zone 'UTC'") }
    }

    /** Runs [block] on a pooled connection in one transaction, off the server's threads. */
    suspend fun <T> tx(block: (Connection) -> T): T = withContext(Dispatchers.IO) {
        val c = idle.poll()?.takeIf { it.isValid(2) } ?: open()
        try {
            c.autoCommit = false
            val result = block(c)
            c.commit()
            idle.offer(c)
            result
        } catch (e: Throwable) {
            runCatching { c.rollback(); idle.offer(c) }
            throw e
        }
    }

    /** Reads the public schema once at start: tables, column types and single-column foreign keys. */
    fun loadSchema() {
        val c = open()
        c.use {
            val cols = LinkedHashMap<String, LinkedHashMap<String, String>>()
            val udts = HashMap<String, HashMap<String, String>>()
            // Only tables and plain views (relkind r and v) are read, so partitioned tables,
            // materialized views and foreign tables, which PostgREST also exposes, give PGRST205
            // here. The schema is also read just once, with no reload, whereas PostgREST reloads
            // its schema cache when notified.
            it.prepareStatement(
                """select c.relname, a.attname, format_type(a.atttypid, a.atttypmod), t.typname
                   from pg_attribute a join pg_class c on c.oid = a.attrelid
                   join pg_namespace n on n.oid = c.relnamespace join pg_type t on t.oid = a.atttypid
                   where n.nspname = 'public' and c.relkind in ('r', 'v') and a.attnum > 0 and not a.attisdropped
                   order by c.relname, a.attnum"""
            ).use { st ->
                st.executeQuery().use { rs ->
                    while (rs.next()) {
                        cols.getOrPut(rs.getString(1)) { LinkedHashMap() }[rs.getString(2)] = rs.getString(3)
                        udts.getOrPut(rs.getString(1)) { HashMap() }[rs.getString(2)] = rs.getString(4).removePrefix("_")
                    }
                }
            }
            tables = cols.mapValues { (name, c) -> TableInfo(name, c, udts[name] ?: emptyMap()) }
            val fks = ArrayList<ForeignKey>()
            // Composite foreign keys are left out, so an embed that PostgREST resolves over a
            // multi-column key finds no relationship here.
            it.prepareStatement(
                """select con.conname, c.relname, a.attname, fc.relname, fa.attname
                   from pg_constraint con
                   join pg_class c on c.oid = con.conrelid join pg_namespace n on n.oid = c.relnamespace
                   join pg_class fc on fc.oid = con.confrelid
                   join pg_attribute a on a.attrelid = con.conrelid and a.attnum = con.conkey[1]
                   join pg_attribute fa on fa.attrelid = con.confrelid and fa.attnum = con.confkey[1]
                   where con.contype = 'f' and n.nspname = 'public' and array_length(con.conkey, 1) = 1"""
            ).use { st ->
                st.executeQuery().use { rs ->
                    while (rs.next()) fks += ForeignKey(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5))
                }
            }
            foreignKeys = fks
        }
    }
}

/** Binds [params] in order; every value is a string (or null) that SQL casts to the column's type. */
fun PreparedStatement.bindAll(params: List<String?>): PreparedStatement {
    params.forEachIndexed { i, p -> setString(i + 1, p) }
    return this
}

fun Connection.queryStrings(sql: String, params: List<String?>): List<List<String?>> =
    prepareStatement(sql).use { st ->
        st.bindAll(params).executeQuery().use { rs ->
            val n = rs.metaData.columnCount
            val rows = ArrayList<List<String?>>()
            while (rs.next()) rows += (1..n).map { rs.getString(it) }
            rows
        }
    }

fun quoteIdent(name: String) = "\"" + name.replace("\"", "\"\"") + "\""
