// Stand-in for the premium/ads SDK's permission helper (obfuscated name): asks the platform.
package Q4

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object j_2 {
    @JvmStatic
    fun d(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
