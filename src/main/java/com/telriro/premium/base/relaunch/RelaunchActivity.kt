/*
 * Backs the shared premium offer screen with a RelaunchViewModel.
 */
package com.telriro.premium.base.relaunch

import androidx.lifecycle.ViewModelLazy

import premiumoffer.PremiumOfferActivity
import premiumoffer.PremiumOfferViewModel
import relaunchoffer.RelaunchViewModel

class RelaunchActivity : PremiumOfferActivity() {
    private val viewModel: RelaunchViewModel by ViewModelLazy(
        RelaunchViewModel::class,
        { viewModelStore },
        { defaultViewModelProviderFactory },
        { defaultViewModelCreationExtras }
    )

    /**
     * The base activity reads this property, so the first read creates the view model in this
     * activity's view model store.
     */
    override val isLivePreference: PremiumOfferViewModel
        get() = viewModel
}
