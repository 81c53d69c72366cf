/*
 * Generic envelope of a code, message and typed payload; toString serializes the whole envelope to
 * JSON with Gson.
 */
package com.velnoro.vehcheckpda.entity

import com.google.gson.Gson

data class MsgData<T>(
    var code: Int? = null,
    var msg: String? = null,
    var data: T? = null
) {
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
