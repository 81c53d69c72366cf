// Stand-in for Anko's intent helpers (org.jetbrains.anko), which no reachable registry serves: only the members this app calls.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

/** Starts activity [T] with each pair put into the intent's extras by its value's type. */
inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) {
    val intent = Intent(this, T::class.java).putExtraPairs(params)
    // Outside an activity, this stub adds FLAG_ACTIVITY_NEW_TASK itself, unlike Anko's
    // startActivity, which passes the intent on unchanged and so may be refused from a
    // non-activity context.
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}

@PublishedApi
internal fun Intent.putExtraPairs(params: Array<out Pair<String, Any?>>): Intent {
    for ((key, value) in params) {
        when (value) {
            null -> putExtra(key, null as Serializable?)
            is String -> putExtra(key, value)
            is CharSequence -> putExtra(key, value)
            is Int -> putExtra(key, value)
            is Long -> putExtra(key, value)
            is Boolean -> putExtra(key, value)
            is Double -> putExtra(key, value)
            is Float -> putExtra(key, value)
            is Short -> putExtra(key, value)
            is Byte -> putExtra(key, value)
            is Char -> putExtra(key, value)
            is Bundle -> putExtra(key, value)
            is Parcelable -> putExtra(key, value)
            is IntArray -> putExtra(key, value)
            is LongArray -> putExtra(key, value)
            is BooleanArray -> putExtra(key, value)
            is DoubleArray -> putExtra(key, value)
            is FloatArray -> putExtra(key, value)
            is ByteArray -> putExtra(key, value)
            is CharArray -> putExtra(key, value)
            is ShortArray -> putExtra(key, value)
            is Array<*> -> putArrayExtra(key, value)
            is Serializable -> putExtra(key, value)
            else -> throw IllegalArgumentException("Extra \"$key\" has unsupported type ${value.javaClass.name}")
        }
    }
    return this
}

@Suppress("UNCHECKED_CAST")
private fun Intent.putArrayExtra(key: String, value: Array<*>) {
    when {
        value.isArrayOf<String>() -> putExtra(key, value as Array<String?>)
        value.isArrayOf<CharSequence>() -> putExtra(key, value as Array<CharSequence?>)
        value.isArrayOf<Parcelable>() -> putExtra(key, value as Array<Parcelable?>)
        else -> putExtra(key, value as Serializable)
    }
}
