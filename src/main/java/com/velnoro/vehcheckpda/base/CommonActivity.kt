/*
 * Adds back-key handling on top of the registration done by BaseActivity.
 */
package com.velnoro.vehcheckpda.base

import android.view.KeyEvent

import com.velnoro.vehcheckpda.util.SystemUtil

open class CommonActivity : BaseActivity() {

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // Only the first press calls SystemUtil.backToKill, not the repeat events sent
                // while the key is held. The default back handling still runs afterwards in both
                // cases.
                if (event!!.repeatCount == 0) {
                    SystemUtil.backToKill(this)
                }
                super.onKeyDown(keyCode, event)
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }
}
