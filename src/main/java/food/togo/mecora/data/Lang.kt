package food.togo.mecora.data

import android.os.Build
import android.view.textclassifier.TextClassificationManager
import android.view.textclassifier.TextLanguage
import java.util.Locale

// Learning/native language resolved from the user's settings (Session), with
// language codes and speech tags. Codes are matched by name prefix, so a
// regional variant name maps onto its base language + code.

object Lang {

    // Strip any leading emoji/flag or other non-letters.
    private fun clean(value: String): String {
        var s = value.trim()
        // drop leading non-letters (emoji, flags, spaces)
        val start = s.indexOfFirst { it.isLetter() }
        // A start of -1 (no letters) or 0 leaves the trimmed string unchanged.
        if (start > 0) s = s.substring(start).trim()
        return s
    }

    private fun canonicalName(name: String): String {
        val n = name.trim()
        // Exact, case-insensitive aliases are mapped to one spelling so codeForName and
        // matchesLearning see the same name. A plain "Chinese" becomes Simplified and therefore
        // maps to "zh".
        if (n.equals("Chinese", ignoreCase = true)) return "Chinese Simplified"
        if (n.equals("Simplified Chinese", ignoreCase = true)) return "Chinese Simplified"
        if (n.equals("Mandarin", ignoreCase = true)) return "Chinese Simplified"
        if (n.equals("Traditional Chinese", ignoreCase = true)) return "Chinese Traditional"
        return n
    }

    fun learningName(): String {
        val raw = Session.learningLanguage
        // A parenthesised part wins over the rest of the string, so "Español (Spanish)" resolves
        // to "Spanish".
        val paren = Regex("\\(([^)]+)\\)").find(raw)?.groupValues?.getOrNull(1)
        if (paren != null) return canonicalName(paren)
        val name = canonicalName(clean(raw))
        return name.ifEmpty { "English" }
    }

    /**
     * An unset native language cleans to an empty name, which falls through to "en".
     */
    fun nativeCode(): String = codeForName(Session.nativeLanguage)

    fun codeForName(display: String): String {
        val name = englishName(display).lowercase(Locale.ROOT).trim()
        return when {
            name.startsWith("english") -> "en"
            // Traditional must be checked before Chinese.
            name.contains("traditional") -> "zh-tw"
            name.startsWith("chinese") -> "zh"
            name.startsWith("spanish") -> "es"
            name.startsWith("japanese") -> "ja"
            name.startsWith("korean") -> "ko"
            name.startsWith("french") -> "fr"
            name.startsWith("german") -> "de"
            name.startsWith("italian") -> "it"
            name.startsWith("portuguese") -> "pt"
            name.startsWith("russian") -> "ru"
            name.startsWith("arabic") -> "ar"
            name.startsWith("hindi") -> "hi"
            name.startsWith("vietnamese") -> "vi"
            name.startsWith("thai") -> "th"
            name.startsWith("indonesian") -> "id"
            name.startsWith("malay") -> "ms"
            name.startsWith("turkish") -> "tr"
            name.startsWith("dutch") -> "nl"
            name.startsWith("polish") -> "pl"
            name.startsWith("swedish") -> "sv"
            name.startsWith("greek") -> "el"
            name.startsWith("hebrew") -> "he"
            name.startsWith("ukrainian") -> "uk"
            name.startsWith("burmese") -> "my"
            // Filipino uses "tl" as its code, and speechTag turns that into fil-PH.
            name.startsWith("filipino") -> "tl"
            name.startsWith("romanian") -> "ro"
            name.startsWith("czech") -> "cs"
            name.startsWith("slovak") -> "sk"
            name.startsWith("hungarian") -> "hu"
            name.startsWith("danish") -> "da"
            name.startsWith("finnish") -> "fi"
            name.startsWith("norwegian") -> "nb"
            name.startsWith("bulgarian") -> "bg"
            name.startsWith("croatian") -> "hr"
            name.startsWith("tamil") -> "ta"
            name.startsWith("persian") -> "fa"
            name.startsWith("urdu") -> "ur"
            name.startsWith("swahili") -> "sw"
            name.startsWith("serbian") -> "sr"
            name.startsWith("marathi") -> "mr"
            name.startsWith("kannada") -> "kn"
            name.startsWith("azerbaijani") -> "az"
            name.startsWith("kazakh") -> "kk"
            name.startsWith("nepali") -> "ne"
            name.startsWith("catalan") -> "ca"
            name.startsWith("belarusian") -> "be"
            name.startsWith("afrikaans") -> "af"
            name.startsWith("armenian") -> "hy"
            name.startsWith("bosnian") -> "bs"
            name.startsWith("estonian") -> "et"
            name.startsWith("galician") -> "gl"
            name.startsWith("icelandic") -> "is"
            name.startsWith("latvian") -> "lv"
            name.startsWith("lithuanian") -> "lt"
            name.startsWith("macedonian") -> "mk"
            name.startsWith("maori") -> "mi"
            name.startsWith("slovenian") -> "sl"
            name.startsWith("welsh") -> "cy"
            name.startsWith("bengali") -> "bn"
            else -> "en"
        }
    }

    // BCP-47 speech-recognition tags; anything unknown falls back to en-US.
    fun speechTag(code: String): String = when (code) {
        "zh" -> "zh-CN"
        "zh-tw" -> "zh-TW"
        "es" -> "es-ES"
        "ar" -> "ar-SA"
        "fr" -> "fr-FR"
        "pt" -> "pt-BR"
        "ru" -> "ru-RU"
        "ja" -> "ja-JP"
        "ko" -> "ko-KR"
        "hi" -> "hi-IN"
        "de" -> "de-DE"
        "it" -> "it-IT"
        "vi" -> "vi-VN"
        "th" -> "th-TH"
        "id" -> "id-ID"
        "ms" -> "ms-MY"
        "tr" -> "tr-TR"
        "nl" -> "nl-NL"
        "pl" -> "pl-PL"
        "sv" -> "sv-SE"
        "el" -> "el-GR"
        "he" -> "he-IL"
        "uk" -> "uk-UA"
        "my" -> "my-MM"
        "tl" -> "fil-PH"
        "ro" -> "ro-RO"
        "cs" -> "cs-CZ"
        "sk" -> "sk-SK"
        "hu" -> "hu-HU"
        "da" -> "da-DK"
        "fi" -> "fi-FI"
        "nb" -> "nb-NO"
        "bg" -> "bg-BG"
        "hr" -> "hr-HR"
        "ta" -> "ta-IN"
        "fa" -> "fa-IR"
        "ur" -> "ur-PK"
        "sw" -> "sw-KE"
        "sr" -> "sr-RS"
        "mr" -> "mr-IN"
        "az" -> "az-AZ"
        "kk" -> "kk-KZ"
        "ne" -> "ne-NP"
        "ca" -> "ca-ES"
        "be" -> "be-BY"
        "af" -> "af-ZA"
        "bn" -> "bn-BD"
        "kn" -> "kn-IN"
        "hy" -> "hy-AM"
        "bs" -> "bs-BA"
        "et" -> "et-EE"
        "gl" -> "gl-ES"
        "is" -> "is-IS"
        "lv" -> "lv-LV"
        "lt" -> "lt-LT"
        "mk" -> "mk-MK"
        "mi" -> "mi-NZ"
        "sl" -> "sl-SI"
        "cy" -> "cy-GB"
        else -> "en-US"
    }

    fun nativeSpeech(): String = speechTag(nativeCode())
    fun learningSpeech(): String = speechTag(codeForName(learningName()))

    // Which mic language best matches the text the user is about to speak:
    // the native tag when the text looks like the native language, otherwise
    // the learning tag.
    fun speechForText(text: String): String {
        val native = nativeCode()
        val isNativeText = when {
            // Chinese native: any CJK Han ideograph means native text.
            native.startsWith("zh") -> text.any { it.code in 0x4E00..0x9FFF }

            // English native/UI: a Latin-alphabet target (es/fr/de/…) can't be
            // told from English by ASCII alone, so the language itself decides.
            native == "en" -> {
                val learning = codeForName(learningName())
                // Every script listed here is non-Latin, so a high share of ASCII letters alone
                // marks the text as English.
                val nonLatinTarget = learning in setOf(
                    "zh", "zh-tw", "ja", "ko", "ar", "he", "th", "my", "hi",
                    "ta", "kn", "hy", "el", "ru", "uk", "bg", "sr", "mk",
                    "be", "kk", "fa", "ur", "ne", "mr", "bn",
                )
                when {
                    // English or non-Latin target: at least 85% ASCII letters
                    // means English was typed.
                    learning == "en" || nonLatinTarget -> {
                        val letters = text.filter { it.isLetter() }
                        letters.isNotEmpty() &&
                            letters.count { it.code < 128 } * 100 / letters.length >= 85
                    }
                    // Latin-alphabet target: detect the actual language; without
                    // a result, no non-ASCII letters means English.
                    else -> when (val d = detectedBase(text)) {
                        // Detection is unavailable below Android Q or when it fails. Text with no
                        // letters at all still counts as native here, because none() is true.
                        null -> text.none { it.isLetter() && it.code >= 0x80 }
                        else -> d == "en"
                    }
                }
            }

            // Any other native language: detect the typed language.
            else -> {
                val d = detectedBase(text)
                // An unknown language falls back to the native tag, so the learning tag is chosen
                // only when detection names a different language.
                d == null || d == native || native.startsWith(d)
            }
        }
        return if (isNativeText) nativeSpeech() else learningSpeech()
    }

    // Base language code (e.g. "en", "es") the OS predicts for the text, or
    // null if it can't tell.
    private fun detectedBase(text: String): String? {
        // TextClassificationManager.detectLanguage needs API 29, so older devices always take the
        // null fallbacks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        return try {
            val tcm = Session.appContext.getSystemService(TextClassificationManager::class.java)
                ?: return null
            val result = tcm.textClassifier.detectLanguage(
                TextLanguage.Request.Builder(text.take(400)).build())
            // Only the first hypothesis is used. Its language part is lowercased, dropping any
            // region, so the result compares with the base codes from codeForName.
            if (result.localeHypothesisCount > 0) result.getLocale(0).language.lowercase(Locale.ROOT) else null
        } catch (_: Exception) { null }
    }

    // Whether a category's language value matches the learner's language.
    // An empty name on either side counts as a match.
    fun matchesLearning(categoryLanguage: String): Boolean {
        val cat = englishName(categoryLanguage).lowercase(Locale.ROOT).trim()
        val learning = learningName().lowercase(Locale.ROOT).trim()
        if (cat.isEmpty() || learning.isEmpty()) return true
        // Containment in either direction counts, so "Norwegian" and "Norwegian Bokmal" match.
        // "Chinese Simplified" and "Chinese Traditional" do not match each other.
        return cat == learning || cat.contains(learning) || learning.contains(cat)
    }

    // Returns "English" for both "English (English)" and "🇬🇧 English (English)".
    fun englishName(display: String): String {
        val paren = Regex("\\(([^)]+)\\)").find(display)?.groupValues?.getOrNull(1)
        if (paren != null) return canonicalName(paren)
        return canonicalName(clean(display))
    }

    // English name of the native language, or null when no native language
    // is set.
    fun nativeQuery(): String? {
        // Unlike learningName, there is no English default here. Callers get null when nothing is
        // set.
        val raw = Session.nativeLanguage.trim()
        if (raw.isEmpty()) return null
        val paren = Regex("\\(([^)]+)\\)").find(raw)?.groupValues?.getOrNull(1)
        return if (paren != null) canonicalName(paren) else canonicalName(clean(raw))
    }
}
