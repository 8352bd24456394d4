/*
 * All values live in one JSONObject read from the cache when the object is built, so a malformed
 * cache file makes the constructor throw and later changes to the file are not seen. Every put
 * returns this, so calls chain up to apply.
 */
package com.cyvazo.sdk.common.storage.preferences

import org.json.JSONObject

/**
 * Typed key-value settings. put, remove and clear change the values in memory; apply() saves them
 * all through the cache, from which a new Preferences loads them.
 */
internal class Preferences(private val cache: FilePermanentCache) {

    private var values = cache.read()?.let { JSONObject(it) } ?: JSONObject()

    fun putString(key: String, value: String): Preferences = also { values.put(key, value) }

    fun putInt(key: String, value: Int): Preferences = also { values.put(key, value) }

    fun putLong(key: String, value: Long): Preferences = also { values.put(key, value) }

    fun putBoolean(key: String, value: Boolean): Preferences = also { values.put(key, value) }

    fun putStringMap(key: String, value: Map<String, String>): Preferences = also { values.put(key, JSONObject(value)) }

    fun remove(key: String): Preferences = also { values.remove(key) }

    fun clear(): Preferences = also { values = JSONObject() }

    fun apply() {
        // Writes the whole object over the file, so among instances on one folder the last apply
        // wins.
        cache.write(values.toString())
    }

    /**
     * has is checked first so a missing key gives null rather than a JSONException.
     */
    fun getString(key: String): String? = if (values.has(key)) values.getString(key) else null

    fun getInt(key: String): Int? = if (values.has(key)) values.getInt(key) else null

    fun getLong(key: String): Long? = if (values.has(key)) values.getLong(key) else null

    fun getBoolean(key: String): Boolean? = if (values.has(key)) values.getBoolean(key) else null

    fun getStringMap(key: String): Map<String, String>? {
        // Null also when the value under key is not a JSON object.
        val map = values.optJSONObject(key) ?: return null
        return map.keys().asSequence().associateWith { map.getString(it) }
    }
}
