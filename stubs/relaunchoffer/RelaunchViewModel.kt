// Stand-in for the premium/ads SDK's relaunch-offer view model.
package relaunchoffer

import premiumoffer.PremiumOfferViewModel

class RelaunchViewModel : PremiumOfferViewModel("relaunch_layout")
