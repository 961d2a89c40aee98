// Stand-in for the premium/ads SDK's screen-flow marker.
package screenflow

object ScreenFlow {
    interface Screen
}
