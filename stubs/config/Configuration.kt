// Stand-in for the premium/ads SDK's configuration keys.
package config

object Configuration {
    class Key<T>(val name: String, val default: T)

    val PH_IS_PAYWALL_FULLSCREEN = Key("is_paywall_fullscreen", false)
}
