package com.xd.intl.common.tracker.aliyun

/**
 * The key/value properties of one cloud log event.
 */
class CloudLogProperties {

    private val values = LinkedHashMap<String, String>()

    fun set(key: String, value: String) {
        values[key] = value
    }

    fun getString(key: String): String? = values[key]

    override fun toString(): String = values.toString()
}
