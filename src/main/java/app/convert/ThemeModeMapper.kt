/*
 * Maps DeviceType to its enum ordinal and back; an ordinal outside the declared range throws when
 * decoded.
 */
package app.convert

import app.audio.DeviceType

/**
 * DeviceType と序数を相互に変換します。
 */
class ThemeModeMapper {
    companion object {
        @JvmStatic
        fun ordinalOf(mode: DeviceType): Int = mode.ordinal

        @JvmStatic
        fun fromOrdinal(ord: Int): DeviceType = DeviceType.values()[ord]
    }
}
