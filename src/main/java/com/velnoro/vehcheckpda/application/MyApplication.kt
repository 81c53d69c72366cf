/*
 * Keeps a static handle to the running Application and a registry of live activities, and reads
 * two settings from the manifest meta-data at start-up.
 */
package com.velnoro.vehcheckpda.application

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager

import java.util.ArrayList

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        //获取注册的Meta-data
        val mInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        val metaData = mInfo.metaData
        // When a key is missing, isCyzd falls back to true and appName falls back to an empty
        // string.
        isCyzd = metaData.getBoolean("isCyzd", true)
        appName = metaData.getString("appName", "")
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: Application? = null
        private val activities = ArrayList<Activity>()

        var isCyzd = true

        var appName : String ? = null

        /**
         * Returns null until onCreate has run.
         */
        fun instance(): Application? {
            return instance
        }

        fun addActivity(activity: Activity) {
            activities.add(activity)
        }

        fun removeActivity(activity: Activity) {
            activities.remove(activity)
        }

        /**
         * Activities that are already finishing are skipped, and BaseActivity fills and empties
         * this list.
         */
        fun finishAll() {
            for (activity in activities) {
                if (!activity.isFinishing) {
                    activity.finish()
                }
            }
        }
    }
}
