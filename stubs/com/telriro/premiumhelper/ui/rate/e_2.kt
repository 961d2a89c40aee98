// Stand-in for the premium/ads SDK's rate-mode names.
package com.telriro.premiumhelper.ui.rate

class e_2 {
    enum class b_2 { VALIDATE_INTENT }
}
