/*
 * Launcher screen: opens the login screen and closes itself, so back from login leaves the app.
 */
package com.velnoro.vehcheckpda

import android.content.Intent
import android.os.Bundle
import com.velnoro.vehcheckpda.base.BaseActivity

class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}
