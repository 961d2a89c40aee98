// Stand-in for the premium/ads SDK's rate-mode names (obfuscated).
package b5

class a_2 {
    enum class a_3 { VALIDATE_INTENT }
}
