/*
 * Carries a list of table writes as JSON. create builds one command from key/value pairs,
 * listToJson writes the list in order as table and data objects, and listFromJson rebuilds it.
 * Values pass through JsonUtil.toNode and fromNode, so their types come back only as those
 * converters map them.
 */
package com.brarator.dag

import com.brarator.protocol.json.JsonArray
import com.brarator.protocol.json.JsonObject

/**
 * A table name with ordered column data.
 * Serialises to a JSON array of { table, data } objects.
 */
class DagTransactionCommand(var table: String) {
    /**
     * Insertion order is kept, so columns serialise in the order they were added; putting an
     * existing key again keeps its first position but takes the new value.
     */
    val data: LinkedHashMap<String, Any?> = LinkedHashMap()

    companion object {
        fun create(table: String, vararg pairs: Pair<String, Any?>): DagTransactionCommand {
            val c = DagTransactionCommand(table)
            // When a key appears twice among the pairs, the later value wins.
            for ((k, v) in pairs) c.data[k] = v
            return c
        }

        fun listToJson(commands: List<DagTransactionCommand>): String {
            val array = JsonArray()
            for (command in commands) {
                val data = JsonObject()
                for ((key, value) in command.data) data[key] = JsonUtil.toNode(value)
                array.add(jsonObjectOf("table" to jv(command.table), "data" to data))
            }
            return array.toJsonString()
        }

        fun listFromJson(json: String): List<DagTransactionCommand> {
            val array = jsonParse(json)?.arr() ?: throw IllegalArgumentException("empty command json")
            val out = ArrayList<DagTransactionCommand>()
            for (element in array.elements()) {
                // Null array elements are skipped, so the result can hold fewer commands than the
                // array has elements.
                if (element == null) continue
                val obj = element.obj()
                // A missing table key gives an empty name rather than an error.
                val command = DagTransactionCommand(obj["table"]?.str() ?: "")
                // An element without a data key throws NullPointerException at the non-null
                // assertion, which fails the whole list.
                for ((key, value) in obj["data"]!!.obj().entriesInOrder()) {
                    command.data[key] = JsonUtil.fromNode(value)
                }
                out.add(command)
            }
            return out
        }
    }
}
