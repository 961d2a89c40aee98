// Stand-in for the premium/ads SDK's screen helper: hides the system bars for fullscreen and
// shows them again.
package screen

import android.app.Activity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

object ScreenUtils {
    fun setFullscreen(activity: Activity, fullscreen: Boolean) {
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        if (fullscreen) {
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
