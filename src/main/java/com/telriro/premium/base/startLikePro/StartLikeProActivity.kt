/*
 * Runs the inherited premium offer screen, with StartLikeProViewModel as the model the base
 * activity reads.
 */
package com.telriro.premium.base.startLikePro

import androidx.lifecycle.ViewModelLazy

import premiumoffer.PremiumOfferActivity
import premiumoffer.PremiumOfferViewModel
import startlikeprooffer.StartLikeProViewModel

class StartLikeProActivity : PremiumOfferActivity() {
    /**
     * Built lazily on first access from the default factory and creation extras, then kept in this
     * activity's view model store.
     */
    private val viewModel: StartLikeProViewModel by ViewModelLazy(
        StartLikeProViewModel::class,
        { viewModelStore },
        { defaultViewModelProviderFactory },
        { defaultViewModelCreationExtras }
    )

    override val isLivePreference: PremiumOfferViewModel
        get() = viewModel
}
