// Stands in for the Supabase backend (auth, PostgREST, storage, realtime) for local runs and tests.
// Rest.kt: /rest/v1/{table} in PostgREST's dialect, turned into parameterised SQL on the public schema.
package supabasestub

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.head
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

class RestApi(private val db: Db, private val hub: RealtimeHub) {

    /** One item of a `select` parameter. */
    sealed interface Sel
    data class SCol(val key: String, val name: String, val cast: String?) : Sel
    data object SStar : Sel
    data class SCount(val key: String) : Sel
    data class SEmbed(val key: String, val name: String, val hint: String?, val inner: Boolean, val items: List<Sel>) : Sel

    /** A relationship found for an embed: the target table and the join condition's two columns. */
    class Rel(val target: String, val targetCol: String, val parentCol: String, val toOne: Boolean)

    /** A change this server made, for realtime. */
    class Change(val table: String, val type: String, val record: String?, val old: String?)

    private fun bad(message: String, code: String = "PGRST100", status: HttpStatusCode = HttpStatusCode.BadRequest) =
        ApiError(status, jsonObj("code" to code, "message" to message, "details" to null, "hint" to null))

    private fun table(name: String) = db.tables[name]
        ?: throw bad("Could not find the table 'public.$name' in the schema cache", "PGRST205", HttpStatusCode.NotFound)

    private fun TableInfo.col(name: String): String {
        if (name !in columns) throw bad("column ${this.name}.$name does not exist", "42703")
        return quoteIdent(name)
    }

    /** Splits [s] at [sep] outside parentheses and double quotes. */
    private fun splitTop(s: String, sep: Char = ','): List<String> {
        val out = ArrayList<String>()
        var depth = 0
        var quoted = false
        val cur = StringBuilder()
        var i = 0
        while (i < s.length) {
            val ch = s[i]
            when {
                ch == '\\' && quoted && i + 1 < s.length -> { cur.append(ch).append(s[i + 1]); i++ }
                ch == '"' -> { quoted = !quoted; cur.append(ch) }
                !quoted && ch == '(' -> { depth++; cur.append(ch) }
                !quoted && ch == ')' -> { depth--; cur.append(ch) }
                !quoted && depth == 0 && ch == sep -> { out += cur.toString(); cur.clear() }
                else -> cur.append(ch)
            }
            i++
        }
        if (cur.isNotEmpty() || out.isNotEmpty()) out += cur.toString()
        return out
    }

    private fun unquote(v: String) =
        if (v.length >= 2 && v.startsWith("\"") && v.endsWith("\"")) v.substring(1, v.length - 1).replace("\\\"", "\"").replace("\\\\", "\\") else v

    private val aliasRe = Regex("^([A-Za-z_][A-Za-z0-9_]*):(?!:)(.*)$")
    private val castRe = Regex("^[a-z_][a-z0-9_ ]*(\\[])?$")

    fun parseSelect(s: String): List<Sel> = splitTop(s).map { it.trim() }.filter { it.isNotEmpty() }.map { raw ->
        val m = aliasRe.find(raw)
        val alias = m?.groupValues?.get(1)
        val item = m?.groupValues?.get(2)?.trim() ?: raw
        val paren = item.indexOf('(')
        when {
            item == "*" -> SStar
            paren > 0 && item.endsWith(")") -> {
                val head = item.substring(0, paren).split("!")
                val inside = item.substring(paren + 1, item.length - 1)
                if (head[0] == "count" && inside.isBlank()) SCount(alias ?: "count")
                else SEmbed(
                    alias ?: head[0], head[0], head.drop(1).firstOrNull { it != "inner" && it != "left" },
                    "inner" in head.drop(1), parseSelect(inside)
                )
            }
            else -> {
                // JSON path items such as data->a and spread items with ... are not recognized
                // here. The whole text is taken as a column name and rejected with 42703, where
                // PostgREST reads data->a as a JSON path.
                val name = item.substringBefore("::")
                val cast = item.substringAfter("::", "").ifEmpty { null }
                if (cast != null && !castRe.matches(cast)) throw bad("invalid cast $cast")
                SCol(alias ?: name, name, cast)
            }
        }
    }

    /** The relationship from [parent] to the embed [name] (a table or a foreign-key column), using [hint] when given. */
    private fun relation(parent: String, name: String, hint: String?): Rel {
        fun hintOk(fk: ForeignKey) = hint == null || hint == fk.column || hint == fk.name
        val byColumn = db.foreignKeys.filter { it.table == parent && it.column == name }
        // Only direct foreign keys are followed. A many-to-many embed through a junction table,
        // which PostgREST resolves, finds no relationship here. A reverse key always embeds as an
        // array, even when the key column is unique, whereas PostgREST returns an object for such
        // one-to-one links.
        val found = byColumn.map { Rel(it.refTable, it.refColumn, it.column, true) }.ifEmpty {
            db.foreignKeys.filter { it.table == parent && it.refTable == name && hintOk(it) }.map { Rel(name, it.refColumn, it.column, true) } +
                db.foreignKeys.filter { it.table == name && it.refTable == parent && hintOk(it) }.map { Rel(name, it.column, it.refColumn, false) }
        }
        return when (found.size) {
            1 -> found[0]
            0 -> throw bad("Could not find a relationship between '$parent' and '$name' in the schema cache", "PGRST200")
            else -> throw bad(
                "Could not embed because more than one relationship was found for '$parent' and '$name'", "PGRST201",
                HttpStatusCode.MultipleChoices
            )
        }
    }

    private var aliasCounter = java.util.concurrent.atomic.AtomicInteger()

    /** json_build_object(...) for [items] of table [t] aliased [a], plus the conditions that `!inner` embeds add. */
    private fun objExpr(t: TableInfo, a: String, items: List<Sel>): Pair<String, List<String>> {
        val pairs = ArrayList<String>()
        val conds = ArrayList<String>()
        fun lit(k: String) = "'" + k.replace("'", "''") + "'"
        for (item in items) when (item) {
            SStar -> t.columns.keys.forEach { pairs += "${lit(it)}, $a.${quoteIdent(it)}" }
            is SCol -> pairs += "${lit(item.key)}, $a.${t.col(item.name)}" + (item.cast?.let { "::$it" } ?: "")
            is SCount -> throw bad("count() must be the only item of its select")
            is SEmbed -> {
                val rel = relation(t.name, item.name, item.hint)
                val target = table(rel.target)
                val ta = "t" + aliasCounter.incrementAndGet()
                val from = "from public.${quoteIdent(rel.target)} $ta where $ta.${quoteIdent(rel.targetCol)} = $a.${quoteIdent(rel.parentCol)}"
                val only = item.items.singleOrNull()
                val expr = if (only is SCount || (only is SCol && only.name == "count" && "count" !in target.columns)) {
                    "(select json_build_array(json_build_object('count', count(*))) $from)"
                } else {
                    val (inner, innerConds) = objExpr(target, ta, item.items)
                    val where = innerConds.joinToString("") { " and $it" }
                    if (rel.toOne) "(select $inner $from$where)" else "(select coalesce(json_agg($inner), '[]'::json) $from$where)"
                }
                pairs += "${lit(item.key)}, $expr"
                if (item.inner) conds += "exists(select 1 $from)"
            }
        }
        return "json_build_object(${pairs.joinToString(", ")})" to conds
    }

    /** One column condition from PostgREST's `[not.]op.value`. */
    private fun cond(t: TableInfo, a: String, col: String, expr: String, params: MutableList<String?>): String {
        val neg = expr.startsWith("not.")
        val e = expr.removePrefix("not.")
        val op = e.substringBefore('.')
        val v = e.substringAfter('.', "")
        val c = "$a.${t.col(col)}"
        val type = t.columns[col]!!
        fun bin(sym: String, value: String = v): String { params += value; return "$c $sym ?::$type" }
        // The full-text operators (fts, plfts, phfts, wfts), the range operators (sl, sr, nxl,
        // nxr, adj), isdistinct, and the like(any) and like(all) forms all fall to the parse error
        // here, though PostgREST accepts them.
        val sql = when (op) {
            "eq" -> bin("=")
            "neq" -> bin("<>")
            "gt" -> bin(">")
            "gte" -> bin(">=")
            "lt" -> bin("<")
            "lte" -> bin("<=")
            "like", "ilike" -> { params += v.replace('*', '%'); "$c::text ${op.uppercase()} ?" }
            "match" -> { params += v; "$c::text ~ ?" }
            "imatch" -> { params += v; "$c::text ~* ?" }
            "is" -> when (v.lowercase()) {
                "null" -> "$c IS NULL"
                "not_null" -> "$c IS NOT NULL"
                "true" -> "$c IS TRUE"
                "false" -> "$c IS FALSE"
                "unknown" -> "$c IS UNKNOWN"
                else -> throw bad("failed to parse filter (is.$v)")
            }
            "in" -> {
                val list = splitTop(v.removePrefix("(").removeSuffix(")")).map { unquote(it.trim()) }.filter { it.isNotEmpty() }
                if (list.isEmpty()) "false" else {
                    params += list
                    "$c IN (${list.joinToString(", ") { "?::$type" }})"
                }
            }
            "cs" -> bin("@>", v.replace('(', '{').replace(')', '}').takeIf { type.endsWith("[]") } ?: v)
            "cd" -> bin("<@", v.replace('(', '{').replace(')', '}').takeIf { type.endsWith("[]") } ?: v)
            "ov" -> bin("&&", v.replace('(', '{').replace(')', '}').takeIf { type.endsWith("[]") } ?: v)
            else -> throw bad("failed to parse filter ($op.$v)")
        }
        return if (neg) "NOT ($sql)" else sql
    }

    /** `or=(...)` / `and=(...)` lists, nested to any depth. */
    private fun logic(t: TableInfo, a: String, op: String, list: String, params: MutableList<String?>): String {
        val parts = splitTop(list.trim().removePrefix("(").removeSuffix(")")).map { it.trim() }.map { part ->
            val nested = Regex("^(not\\.)?(or|and)\\((.*)\\)$").find(part)
            if (nested != null) {
                val inner = logic(t, a, nested.groupValues[2], "(" + nested.groupValues[3] + ")", params)
                if (nested.groupValues[1].isNotEmpty()) "NOT $inner" else inner
            } else {
                val col = part.substringBefore('.')
                val rest = part.substringAfter('.')
                val neg = rest.startsWith("not.")
                val opv = rest.removePrefix("not.")
                val value = opv.substringAfter('.', "")
                val fixed = if (opv.startsWith("in.")) opv else opv.substringBefore('.') + "." + unquote(value)
                cond(t, a, col, (if (neg) "not." else "") + fixed, params)
            }
        }
        if (parts.isEmpty()) throw bad("empty logic filter")
        return parts.joinToString(if (op == "or") " OR " else " AND ", "(", ")")
    }

    private val reserved = setOf("select", "order", "limit", "offset", "columns", "on_conflict", "apikey")

    /** The WHERE conditions of the call's filter parameters. */
    private fun where(call: ApplicationCall, t: TableInfo, a: String, params: MutableList<String?>): List<String> {
        val conds = ArrayList<String>()
        for ((key, values) in call.request.queryParameters.entries()) {
            if (key in reserved) continue
            for (value in values) conds += when (key) {
                "or", "and" -> logic(t, a, key, value, params)
                "not.or", "not.and" -> "NOT " + logic(t, a, key.removePrefix("not."), value, params)
                else -> if ('.' in key) throw bad("filters on embedded resources are not supported by the stand-in ($key)")
                else cond(t, a, key, value, params)
            }
        }
        return conds
    }

    private fun orderBy(t: TableInfo, a: String, order: String?): String {
        if (order.isNullOrBlank()) return ""
        return " ORDER BY " + splitTop(order).joinToString(", ") { term ->
            val parts = term.trim().split('.')
            val dir = if ("desc" in parts.drop(1)) "DESC" else "ASC"
            val nulls = when {
                "nullsfirst" in parts.drop(1) -> " NULLS FIRST"
                "nullslast" in parts.drop(1) -> " NULLS LAST"
                else -> ""
            }
            "$a.${t.col(parts[0])} $dir$nulls"
        }
    }

    private fun prefer(call: ApplicationCall): Map<String, String> =
        call.request.headers.getAll("Prefer").orEmpty().flatMap { it.split(',') }.map { it.trim() }
            .filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }

    private fun wantsObject(call: ApplicationCall) =
        call.request.headers["Accept"]?.contains("application/vnd.pgrst.object+json") == true

    /** Replies with [rows] (JSON texts) as an array, or as one object when the client asked for one. */
    private suspend fun reply(call: ApplicationCall, rows: List<String>, status: HttpStatusCode) {
        if (wantsObject(call)) {
            if (rows.size != 1) throw ApiError(
                HttpStatusCode.NotAcceptable, jsonObj(
                    "code" to "PGRST116", "message" to "JSON object requested, multiple (or no) rows returned",
                    "details" to "The result contains ${rows.size} rows", "hint" to null
                )
            )
            call.respondJson(rows[0], status)
        } else call.respondJson(rows.joinToString(",", "[", "]"), status)
    }

    private suspend fun select(call: ApplicationCall, headOnly: Boolean) {
        val t = table(call.parameters["table"]!!)
        val items = parseSelect(call.request.queryParameters["select"] ?: "*")
        val params = ArrayList<String?>()
        val countOnly = items.size == 1 && (items[0] is SCount || (items[0] as? SCol)?.name == "count" && "count" !in t.columns)
        val (obj, innerConds) = if (countOnly) "" to emptyList() else objExpr(t, "t0", items)
        val conds = where(call, t, "t0", params) + innerConds
        val whereSql = if (conds.isEmpty()) "" else " WHERE " + conds.joinToString(" AND ")
        val from = "FROM public.${quoteIdent(t.name)} t0$whereSql"
        val range = call.request.headers["Range"]?.removePrefix("items=")?.split('-')
        val offset = call.request.queryParameters["offset"]?.toLongOrNull() ?: range?.getOrNull(0)?.toLongOrNull() ?: 0L
        val limit = call.request.queryParameters["limit"]?.toLongOrNull()
            ?: range?.getOrNull(1)?.toLongOrNull()?.let { it - offset + 1 }
        // Any count value, whether exact, planned or estimated, leads to an exact count(*) query
        // here, whereas PostgREST answers planned and estimated with the planner's estimates.
        val wantCount = prefer(call)["count"] != null
        val (rows, total) = db.tx { c ->
            val rows = if (countOnly) {
                c.queryStrings("SELECT json_build_object('${(items[0] as? SCount)?.key ?: "count"}', count(*))::text $from", params)
            } else {
                c.queryStrings(
                    "SELECT $obj::text $from${orderBy(t, "t0", call.request.queryParameters["order"])}" +
                        (limit?.let { " LIMIT $it" } ?: "") + " OFFSET $offset", params
                )
            }.map { it[0]!! }
            val total = if (wantCount) c.queryStrings("SELECT count(*) $from", params)[0][0] else null
            rows to total
        }
        call.response.header(
            "Content-Range",
            (if (rows.isEmpty()) "*" else "$offset-${offset + rows.size - 1}") + "/" + (total ?: "*")
        )
        // The status is 200 even when the range covers only part of a counted total, whereas
        // PostgREST answers such a reply with 206 Partial Content.
        if (headOnly) call.respond(HttpStatusCode.OK) else reply(call, rows, HttpStatusCode.OK)
    }

    private fun bodyRows(text: String): List<JsonObject> = when (val e = Json.parseToJsonElement(text.ifBlank { "{}" })) {
        is JsonObject -> listOf(e)
        is JsonArray -> e.map { it as? JsonObject ?: throw bad("body rows must be objects") }
        else -> throw bad("body must be an object or an array of objects")
    }

    private suspend fun finishWrite(call: ApplicationCall, result: List<Pair<Change, String>>, status: HttpStatusCode) {
        hub.publish(result.map { it.first })
        if (prefer(call)["count"] != null) call.response.header("Content-Range", "*/${result.size}")
        if (prefer(call)["return"] == "representation") reply(call, result.map { it.second }, status)
        else call.respond(if (status == HttpStatusCode.OK) HttpStatusCode.NoContent else status)
    }

    private suspend fun insert(call: ApplicationCall) {
        val t = table(call.parameters["table"]!!)
        val rows = bodyRows(call.receiveText())
        val onlyColumns = call.request.queryParameters["columns"]?.split(',')?.map { it.trim().trim('"') }
        val (obj, _) = objExpr(t, "t0", parseSelect(call.request.queryParameters["select"] ?: "*"))
        val resolution = prefer(call)["resolution"]
        // on_conflict defaults to a column named id, not to the table's primary key as in
        // PostgREST.
        val conflictCols = (call.request.queryParameters["on_conflict"] ?: "id").split(',').map { t.col(it.trim()) }
        val tq = "public.${quoteIdent(t.name)}"
        val result = db.tx { c ->
            rows.map { row ->
                val keys = row.keys.filter { onlyColumns == null || it in onlyColumns }.map { t.col(it) }
                val conflict = when (resolution) {
                    "merge-duplicates" -> " ON CONFLICT (${conflictCols.joinToString()}) DO " +
                        (if (keys.isEmpty()) "NOTHING" else "UPDATE SET " + keys.joinToString { "$it = EXCLUDED.$it" })
                    "ignore-duplicates" -> " ON CONFLICT (${conflictCols.joinToString()}) DO NOTHING"
                    else -> ""
                }
                val sql = if (keys.isEmpty()) "INSERT INTO $tq AS t0 DEFAULT VALUES$conflict"
                else "INSERT INTO $tq AS t0 (${keys.joinToString()}) SELECT ${keys.joinToString()} " +
                    "FROM json_populate_record(null::$tq, ?::json)$conflict"
                c.queryStrings("$sql RETURNING row_to_json(t0)::text, $obj::text", if (keys.isEmpty()) emptyList() else listOf(row.toString()))
                    .map { Change(t.name, "INSERT", it[0], null) to it[1]!! }
            }.flatten()
        }
        finishWrite(call, result, HttpStatusCode.Created)
    }

    private suspend fun update(call: ApplicationCall) {
        val t = table(call.parameters["table"]!!)
        val body = bodyRows(call.receiveText()).singleOrNull() ?: throw bad("PATCH takes one object")
        val keys = body.keys.map { t.col(it) }
        val (obj, _) = objExpr(t, "t0", parseSelect(call.request.queryParameters["select"] ?: "*"))
        val tq = "public.${quoteIdent(t.name)}"
        val params = ArrayList<String?>()
        val conds = where(call, t, "t0", params)
        val whereSql = if (conds.isEmpty()) "" else " WHERE " + conds.joinToString(" AND ")
        val hasId = "id" in t.columns
        val result = db.tx { c ->
            val old = if (!hasId) emptyMap() else
                c.queryStrings("SELECT t0.id::text, row_to_json(t0)::text FROM $tq t0$whereSql FOR UPDATE", params).associate { it[0] to it[1] }
            if (keys.isEmpty()) return@tx emptyList()
            c.queryStrings(
                "UPDATE $tq AS t0 SET ${keys.joinToString { "$it = r.$it" }} FROM json_populate_record(null::$tq, ?::json) r$whereSql " +
                    "RETURNING row_to_json(t0)::text, $obj::text" + (if (hasId) ", t0.id::text" else ", null"),
                listOf(body.toString()) + params
            ).map { Change(t.name, "UPDATE", it[0], old[it[2]] ?: "{}") to it[1]!! }
        }
        finishWrite(call, result, HttpStatusCode.OK)
    }

    private suspend fun delete(call: ApplicationCall) {
        val t = table(call.parameters["table"]!!)
        val (obj, _) = objExpr(t, "t0", parseSelect(call.request.queryParameters["select"] ?: "*"))
        val params = ArrayList<String?>()
        val conds = where(call, t, "t0", params)
        val whereSql = if (conds.isEmpty()) "" else " WHERE " + conds.joinToString(" AND ")
        val result = db.tx { c ->
            c.queryStrings("DELETE FROM public.${quoteIdent(t.name)} AS t0$whereSql RETURNING row_to_json(t0)::text, $obj::text", params)
                .map { Change(t.name, "DELETE", null, it[0]) to it[1]!! }
        }
        finishWrite(call, result, HttpStatusCode.OK)
    }

    /**
     * Only table paths are served, so the /rest/v1/rpc/ functions that PostgREST offers have no
     * route. Every statement also runs as the stub's own database user, whatever the Authorization
     * header holds, so there is none of the role switching or row-level security that PostgREST
     * applies.
     */
    fun routes(r: Route, settings: Settings) = r.route("/rest/v1/{table}") {
        get { call.handle { call.requireApiKey(settings); select(call, false) } }
        head { call.handle { call.requireApiKey(settings); select(call, true) } }
        post { call.handle { call.requireApiKey(settings); insert(call) } }
        patch { call.handle { call.requireApiKey(settings); update(call) } }
        delete { call.handle { call.requireApiKey(settings); delete(call) } }
    }
}
