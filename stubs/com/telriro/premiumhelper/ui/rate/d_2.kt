// Stand-in for the premium/ads SDK's rate-dialog configuration and builders (obfuscated names as
// app/convert/PremiumHelperFacade.kt calls them); it keeps what it is given.
package com.telriro.premiumhelper.ui.rate

class d_2(val values: Map<String, Any?>) {
    class a_2 {
        private val values = mutableMapOf<String, Any?>()
        private fun set(key: String, value: Any?) = apply { values[key] = value }

        fun d(type: T4.b_2.f_2) = set("type", type)
        fun b(mode: e_2.b_2) = set("mode", mode)
        fun c(style: b_2) = set("style", style)
        fun e(sessions: Int) = set("e", sessions)
        fun f(email: String) = set("support_email", email)
        fun g(email: String) = set("support_email_vip", email)
        fun a() = d_2(values)
    }

    /** The rate bar's style. */
    class b_2(val buttonColor: Int) {
        class a_2 {
            private var color = 0

            fun b(buttonColor: Int) = apply { color = buttonColor }
            fun a() = b_2(color)
        }
    }
}
