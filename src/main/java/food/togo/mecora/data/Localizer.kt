package food.togo.mecora.data

import android.content.Context
import android.util.Log
import food.togo.mecora.net.Net
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/// Translate canonical English strings to the learner's native language using
/// localization.json ({lang: {english: translated}}). Any miss falls back to
/// English. "zh-tw" falls back to Simplified "zh".
object Localizer {
    private var table: Map<String, Map<String, String>> = emptyMap()

    fun load(context: Context) {
        // Any read or parse failure leaves an empty table, so every translate call returns the
        // English input.
        table = try {
            val ser = MapSerializer(String.serializer(), MapSerializer(String.serializer(), String.serializer()))
            val text = context.assets.open("localization.json").bufferedReader().use { it.readText() }
            Net.json.decodeFromString(ser, text)
        } catch (e: Exception) {
            Log.w("Localizer", "localization load failed", e)
            emptyMap()
        }
    }

    fun translate(english: String, code: String): String {
        // English needs no table entry.
        if (code == "en") return english
        table[code]?.get(english)?.let { return it }
        // Traditional Chinese misses retry the Simplified table before falling back to English.
        if (code == "zh-tw") table["zh"]?.get(english)?.let { return it }
        return english
    }
}

/// Translates into the learner's native language.
fun L(english: String): String = Localizer.translate(english, AppState.nativeCode)
