// Stand-in for the premium/ads SDK's paywall marker interface.
package paywall

interface PaywallScreen
