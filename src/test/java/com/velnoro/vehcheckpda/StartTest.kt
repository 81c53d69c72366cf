/*
 * Follows the started activities from SplashActivity twice and checks that a new device ends on
 * RegisterActivity, whose phoneId shows DEVICE_ID followed by CYZD.
 */
package com.velnoro.vehcheckpda

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : AppTest() {

    @Test
    fun launcherLandsOnRegistrationOnANewDevice() {
        val login = next(start(SplashActivity::class.java))
        val register = next(login)
        assertEquals(RegisterActivity::class.java, register.javaClass)
        assertEquals("${DEVICE_ID}CYZD", register.findViewById<TextView>(R.id.phoneId).text.toString())
    }
}
