/*
 * Reads and writes typed values in one private SharedPreferences file named by CONFIG, looked up
 * through the application instance on every call.
 */
package com.velnoro.vehcheckpda.util

import android.content.Context
import android.content.SharedPreferences
import com.velnoro.vehcheckpda.application.MyApplication

object PrefUtil {
    private const val CONFIG = "config"

    fun putBoolean(key:String, value:Boolean) {
        // apply() writes to disk in the background but updates memory at once, so an immediate get
        // sees the new value.
        getSp().edit().putBoolean(key, value).apply()
    }

    fun getBoolean(key:String, defValue: Boolean) : Boolean {
        return getSp().getBoolean(key, defValue)
    }

    fun putString(key:String, value:String) {
        getSp().edit().putString(key, value).apply()
    }

    fun getString(key:String, defValue: String) : String {
        return getSp().getString(key, defValue)
    }

    fun putInt(key:String, value:Int) {
        getSp().edit().putInt(key, value).apply()
    }

    fun getInt(key:String, defValue: Int) : Int {
        return getSp().getInt(key, defValue)
    }

    /**
     * Requires MyApplication.instance() to be non-null. Otherwise !! throws NullPointerException.
     */
    fun getSp(): SharedPreferences = MyApplication.instance()!!.getSharedPreferences(CONFIG, Context.MODE_PRIVATE)
}
