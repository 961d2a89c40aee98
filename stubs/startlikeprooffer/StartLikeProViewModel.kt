// Stand-in for the premium/ads SDK's "start like a pro" offer view model.
package startlikeprooffer

import premiumoffer.PremiumOfferViewModel

class StartLikeProViewModel : PremiumOfferViewModel("start_like_pro_layout")
