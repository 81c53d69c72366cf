/*
 * Holds client, device and user identifiers; toString renders them as JSON through Gson.
 */
package com.velnoro.vehcheckpda.entity

import com.google.gson.Gson

data class MQTTData(
    var clientId: String? = null,
    var deviceId: String? = null,
    var user: String? = null
) {
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
