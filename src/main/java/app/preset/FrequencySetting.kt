/*
 * Pairs a private name with a mutable integer list; equals and hashCode compare both by content,
 * while toString returns only the name, so equal-looking labels may differ.
 */
package app.preset

class FrequencySetting(private val name: String, val frequencies: MutableList<Int>) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FrequencySetting) return false

        if (name != other.name) return false
        return frequencies == other.frequencies
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + frequencies.hashCode()
        return result
    }

    override fun toString() = name
}
