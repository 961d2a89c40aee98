package app.convert

object AppFlags {
    fun isRatingBlocked(): Boolean = EqualizerPrefs.ratingBlocked
}
