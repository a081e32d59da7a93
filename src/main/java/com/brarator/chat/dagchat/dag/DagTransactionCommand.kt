package com.brarator.chat.dagchat.dag

import org.json.JSONArray
import org.json.JSONObject

/**
 * One operation carried inside a transaction: a target [table] and a flat
 * map of column values.
 *
 * Serialized as:
 *
 * ```
 * { "table": "...", "data": { "column": value, ... } }
 * ```
 */
data class DagTransactionCommand(
	var table: String? = null,
	var data: MutableMap<String, Any?> = mutableMapOf()
) {
	companion object {
		/**
		 * Encode a list of commands as a JSON array. Keys within each
		 * command follow the iteration order of its [data] map.
		 */
		fun listToJson(cmds: List<DagTransactionCommand>): String {
			val arr = JSONArray()
			for (c in cmds) {
				val data = JSONObject()
				// JSONObject.NULL is needed because put with a plain null would drop the key and
				// lose the column.
				for ((k, v) in c.data) {
					// Null values are written as JSON null.
					data.put(k, v ?: JSONObject.NULL)
				}
				// A null table leaves the "table" key out, and listFromJson reads that back as
				// null.
				arr.put(
					JSONObject()
						.put("table", c.table)
						.put("data", data)
				)
			}
			return arr.toString()
		}

		/**
		 * Inverse of [listToJson]. JSON null becomes null and Int values are
		 * widened to Long. Throws on malformed input.
		 */
		fun listFromJson(s: String): List<DagTransactionCommand> {
			val arr = JSONArray(s)
			val out = ArrayList<DagTransactionCommand>(arr.length())
			for (i in 0 until arr.length()) {
				val o = arr.getJSONObject(i)
				// Throws if an element lacks a "data" object.
				val data = o.getJSONObject("data")
				val dMap = mutableMapOf<String, Any?>()
				val keys = data.keys()
				while (keys.hasNext()) {
					val k = keys.next()
					val v = data.get(k)
					dMap[k] = when {
						v == JSONObject.NULL -> null
						// Widening gives a single numeric type for integers, so a stored 5 comes
						// back as 5L.
						v is Int -> v.toLong()
						else -> v
					}
				}
				out.add(
					DagTransactionCommand(
						table = o.optString("table", null),
						data  = dMap
					)
				)
			}
			return out
		}
	}
}
