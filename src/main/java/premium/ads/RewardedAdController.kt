/*
 * Keeps rewarded-ad load state in a MutableStateFlow that starts at null and exposes it read-only
 * as a StateFlow, with a logger tagged PremiumHelper.
 */
package premium.ads

import com.google.android.gms.ads.rewarded.RewardedAd
import com.telriro.ads.w_2
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import logging.TimberLoggerDelegate
import result.LoadResult

class RewardedAdController : w_2 {
    private val rewardedAdState: MutableStateFlow<LoadResult<RewardedAd>?> = MutableStateFlow(null)
    private val rewardedAdFlow: StateFlow<LoadResult<RewardedAd>?> = rewardedAdState.asStateFlow()
    private val log by TimberLoggerDelegate("PremiumHelper")
}
