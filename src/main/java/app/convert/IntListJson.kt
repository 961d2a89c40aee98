/*
 * Serializes Int lists to JSON array text and parses them back, reporting each parse failure to
 * Crashlytics instead of throwing.
 */
package app.convert

import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONArray
import org.json.JSONException

/**
 * Int のリストと JSON 配列文字列を相互に変換します。
 */
class IntListJson {
    companion object {
        @JvmStatic
        fun encodeIntList(values: List<Int>): String = JSONArray(values).toString()

        /**
         * 解析できない要素は 0 として扱い、配列自体が不正なら空のリストを返します。
         */
        @JvmStatic
        fun decodeIntList(raw: String): List<Int> {
            // Malformed text yields null here, so decoding returns an empty list rather than
            // failing.
            val array = try {
                JSONArray(raw)
            } catch (e: JSONException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                null
            }
            return mutableListOf<Int>().apply {
                if (array != null) {
                    for (i in 0 until array.length()) {
                        try {
                            add(array.getInt(i))
                        } catch (e: JSONException) {
                            FirebaseCrashlytics.getInstance().recordException(e)
                            // A non-numeric element becomes 0 in its place, keeping the list
                            // length and positions equal to the array's: [1,"x",3] gives [1, 0,
                            // 3].
                            add(0)
                        }
                    }
                }
            }
        }
    }
}
