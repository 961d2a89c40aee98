/*
 * Turns each UiState emitted by SupportViewModel into changes on SupportActivity's views and
 * billing client, reaching into the activity's internal binding, viewModel and billingClient.
 * ShowPurchase re-highlights a plan card. Prices fills in the discount and price labels and
 * enables the purchase button. LaunchBilling swaps the button for a progress indicator and opens
 * the billing flow, and Success restores the button, shows a toast and closes the screen.
 */
package com.rallalio.equalizer.ui.activities.support

import android.view.View
import android.widget.Toast
import com.rallalio.equalizer.R
import kotlinx.coroutines.flow.FlowCollector
import model.PlanType

/**
 * A collector for the UI state coming from the SupportViewModel.
 */
internal class UiStateCollector(private val activity: SupportActivity) :
    FlowCollector<SupportViewModel.UiState> {
    override suspend fun emit(value: SupportViewModel.UiState) {
        emitState(value)
    }

    private suspend fun emitState(state: SupportViewModel.UiState) {
        when (state) {
            is SupportViewModel.UiState.ShowPurchase -> {
                activity.applyPlanFor(state.plan)
            }
            is SupportViewModel.UiState.Prices -> {
                // The discount comes from the view model rather than the state; a percent of 40 is
                // passed as "40%" into the value_off string.
                activity.binding.discountText.text =
                activity.getString(R.string.value_off,
                    "${activity.viewModel.discountPercent()}%")

                activity.binding.run {
                    // Each entry pairs a plan type with an already formatted price; entries for
                    // types without a label are skipped.
                    for ((planType, price) in state.prices) {
                        when (planType) {
                            PlanType.ANNUAL -> {
                                annualCharge.text =
                                    activity.getString(R.string.charged_value_per_year, price)
                            }

                            PlanType.MONTHLY -> {
                                monthlyCharge.text =
                                    activity.getString(R.string.value_per_month, price)
                            }

                            PlanType.ANNUAL_MONTHLY -> {
                                annualMonthly.text =
                                    activity.getString(R.string.or_value_per_month, price)
                            }

                            PlanType.ONE_TIME -> {
                                oneTimeText.text =
                                    activity.getString(R.string.value_one_time, price)
                            }

                            PlanType.ONE_TIME_STRIKETHROUGH -> {
                                // Set without a template, since setupViews has already given this
                                // view its strikethrough paint flag.
                                strikethroughPrice.text =
                                    price
                            }

                            else -> {}
                        }
                    }
                }
                // Enabled only now, so a purchase cannot begin before prices are shown.
                activity.binding.purchaseButton.isEnabled = true
            }

            is SupportViewModel.UiState.LaunchBilling -> {
                // INVISIBLE keeps the button's layout space; the error paths in onPurchasesUpdated
                // make it visible again.
                activity.binding.purchaseButton.visibility = View.INVISIBLE
                activity.binding.progress.visibility = View.VISIBLE
                activity.billingClient.launchBillingFlow(activity, state.params)
            }

            is SupportViewModel.UiState.Success -> {
                activity.binding.progress.visibility = View.GONE
                activity.binding.purchaseButton.visibility = View.VISIBLE
                val toastText = if (state.subscribed)
                    activity.getString(R.string.subscribed_successfully)
                else
                    activity.getString(R.string.purchased_successfully)
                Toast.makeText(activity, toastText, Toast.LENGTH_SHORT).show()
                // Closes the screen after a successful purchase or subscription.
                activity.finish()
            }
        }
    }
}
