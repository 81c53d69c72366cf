/*
 * Registers every activity that extends it with MyApplication on creation and unregisters it on
 * destruction, keeping the list that finishAll walks current.
 */
package com.velnoro.vehcheckpda.base

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.velnoro.vehcheckpda.application.MyApplication

open class BaseActivity : AppCompatActivity() {
     override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MyApplication.addActivity(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        MyApplication.removeActivity(this)
    }
}
