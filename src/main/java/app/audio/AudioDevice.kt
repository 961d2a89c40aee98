/*
 * Holds a named audio device with its type; volume is mutable and excluded from equality.
 */
package app.audio

data class AudioDevice(
    val name: String,
    val type: DeviceType
) {
    var volume: Int = 0
    companion object
}
