// Stand-in for the premium/ads SDK's rate-dialog types (obfuscated names).
package T4

class b_2 {
    enum class f_2 { STARS }

    companion object {
        @JvmField
        val y = f_2.STARS
    }
}
