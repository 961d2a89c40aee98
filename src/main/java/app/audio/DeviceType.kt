package app.audio

/** Stored by ordinal: keep the order. */
enum class DeviceType {
    SPEAKER,
    HEADPHONES,
    BLUETOOTH
}
