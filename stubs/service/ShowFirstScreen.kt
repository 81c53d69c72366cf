// Start command (README): starts the stand-in service, then starts the app the way its host does,
// from the launcher activity under Robolectric, and prints the screen it lands on with its texts.
package standin

import android.Manifest
import android.app.Activity
import android.os.Environment
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class ShowFirstScreen {

    @Test
    fun show() {
        StandIn.start()
        val app = RuntimeEnvironment.getApplication()
        // The handheld has a device id and a mounted storage card.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setDeviceId("860000000000001")
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        var screen: Activity = Robolectric.buildActivity(
                Class.forName("com.velnoro.vehcheckpda.SplashActivity").asSubclass(Activity::class.java)).setup().get()
        while (screen.isFinishing) {
            val intent = shadowOf(screen).nextStartedActivity ?: break
            screen = Robolectric.buildActivity(
                    Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
        }
        println("Screen: ${screen.javaClass.simpleName} (${screen.title})")
        texts(screen.window.decorView).forEach { println("  $it") }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
