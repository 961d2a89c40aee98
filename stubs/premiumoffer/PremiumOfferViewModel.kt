// Stand-in for the premium/ads SDK's offer view model: names the layout its screen shows.
package premiumoffer

import androidx.lifecycle.ViewModel
import com.telriro.premiumhelper.PremiumHelper

abstract class PremiumOfferViewModel(private val layoutKey: String) : ViewModel() {
    /** The offer layout that the app's configuration gave the SDK. */
    fun layoutId(): Int = PremiumHelper.getInstance().configuration.values[layoutKey] as Int
}
