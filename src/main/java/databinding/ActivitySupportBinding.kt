/*
 * Holds typed references to the support layout's views, found once by id so callers avoid repeated
 * lookups. inflate creates the layout and hands it to bind, which fills the constructor in
 * parameter order.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import com.rallalio.equalizer.R

/** The views of layout/activity_support.xml that the code uses. */
class ActivitySupportBinding(
    val root: View,
    val purchaseButton: Button,
    val thanksText: TextView,
    val strikethroughPrice: TextView,
    val annualCard: MaterialCardView,
    val monthlyCard: MaterialCardView,
    val oneTimeCard: MaterialCardView,
    val discountText: TextView,
    val annualCharge: TextView,
    val monthlyCharge: TextView,
    val annualMonthly: TextView,
    val oneTimeText: TextView,
    val progress: ProgressBar,
    val saleTimer: TextView
) {
    companion object {
        /**
         * Inflates with no parent and attachToRoot false, so the root's own layout_ attributes are
         * not applied and the caller must attach root itself.
         */
        fun inflate(inflater: LayoutInflater) = bind(inflater.inflate(R.layout.activity_support, null, false))

        /**
         * Arguments must stay in the constructor's order. An id missing from the layout, or naming
         * a view of another type, makes construction fail at once.
         */
        fun bind(root: View) = ActivitySupportBinding(
            root,
            root.findViewById(R.id.purchase_button),
            root.findViewById(R.id.thanks_text),
            root.findViewById(R.id.strikethrough_price),
            root.findViewById(R.id.annual_card),
            root.findViewById(R.id.monthly_card),
            root.findViewById(R.id.one_time_card),
            root.findViewById(R.id.discount_text),
            root.findViewById(R.id.annual_charge),
            root.findViewById(R.id.monthly_charge),
            root.findViewById(R.id.annual_monthly),
            root.findViewById(R.id.one_time_text),
            root.findViewById(R.id.progress),
            root.findViewById(R.id.sale_timer)
        )
    }
}
