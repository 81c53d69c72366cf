// Stand-in for ksoap2's SoapObject (org.ksoap2.serialization), which no reachable registry serves: only the members this app calls.
package org.ksoap2.serialization

/** An element in [namespace] named [name], holding named properties in insertion order. */
class SoapObject(val namespace: String, val name: String) {
    private val properties = mutableListOf<Pair<String, Any?>>()

    val propertyCount: Int get() = properties.size

    fun addProperty(name: String, value: Any?): SoapObject {
        properties += name to value
        return this
    }

    fun getProperty(index: Int): Any? = properties[index].second

    fun getPropertyName(index: Int): String = properties[index].first

    override fun toString(): String = properties.joinToString("; ", "$name{", "}") { (key, value) -> "$key=$value" }
}
