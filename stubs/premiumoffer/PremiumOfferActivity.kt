// Stand-in for the premium/ads SDK's offer screen base: it shows the offer layout that its view
// model names and closes on a tap. It sells nothing.
package premiumoffer

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity

abstract class PremiumOfferActivity : AppCompatActivity() {
    /** The screen's view model, handed in by each offer screen. */
    abstract val isLivePreference: PremiumOfferViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(isLivePreference.layoutId())
        findViewById<View>(android.R.id.content).setOnClickListener { finish() }
    }
}
