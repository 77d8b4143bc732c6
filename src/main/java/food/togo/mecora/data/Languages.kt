/*
 * Turns the device's preferred locale into one of a fixed set of language labels for a language
 * picker. `all` is the ordered list shown to the user, and `byCode` holds the same labels keyed by
 * language code so `deviceDefault` can look one up. `deviceDefault` reads the first locale, maps
 * legacy codes onto the keys, splits Chinese into Traditional or Simplified, and falls back to
 * English. The two collections repeat the labels as separate literals, so a label returned by
 * `deviceDefault` appears in `all` only if both strings match character for character.
 */
package food.togo.mecora.data

import android.os.LocaleList
import java.util.Locale

/**
 * The supported languages, each with a human-facing label.
 * Labels are flag-prefixed in each language's native script. [deviceDefault] picks the best
 * match for the device locale.
 */
object Languages {
    /** All selectable languages. */
    val all: List<String> = listOf(
        "🇺🇸 English", "🇨🇳 中文 (Chinese)", "🇹🇼 繁體中文 (Chinese Traditional)",
        "🇪🇸 Español (Spanish)", "🇫🇷 Français (French)", "🇩🇪 Deutsch (German)",
        "🇯🇵 日本語 (Japanese)", "🇰🇷 한국어 (Korean)", "🇧🇷 Português (Portuguese)",
        "🇷🇺 Русский (Russian)", "🇸🇦 العربية (Arabic)", "🇮🇹 Italiano (Italian)",
        "🇳🇱 Nederlands (Dutch)", "🇮🇳 हिन्दी (Hindi)", "🇹🇷 Türkçe (Turkish)",
        "🇻🇳 Tiếng Việt (Vietnamese)", "🇹🇭 ไทย (Thai)", "🇮🇩 Bahasa Indonesia (Indonesian)",
        "🇲🇾 Bahasa Melayu (Malay)", "🇵🇱 Polski (Polish)", "🇸🇪 Svenska (Swedish)",
        "🇬🇷 Ελληνικά (Greek)", "🇺🇦 Українська (Ukrainian)", "🇲🇲 မြန်မာ (Burmese)",
        "🇵🇭 Filipino",
        "🇷🇴 Română (Romanian)", "🇨🇿 Čeština (Czech)", "🇸🇰 Slovenčina (Slovak)",
        "🇭🇺 Magyar (Hungarian)", "🇩🇰 Dansk (Danish)", "🇫🇮 Suomi (Finnish)",
        "🇳🇴 Norsk (Norwegian)", "🇧🇬 Български (Bulgarian)", "🇭🇷 Hrvatski (Croatian)",
        "🇮🇳 தமிழ் (Tamil)", "🇮🇷 فارسی (Persian)", "🇵🇰 اردو (Urdu)",
        "🇮🇱 עברית (Hebrew)", "🇰🇪 Kiswahili (Swahili)", "🇷🇸 Српски (Serbian)",
        "🇮🇳 मराठी (Marathi)", "🇮🇳 ಕನ್ನಡ (Kannada)", "🇦🇿 Azərbaycan (Azerbaijani)",
        "🇰🇿 Қазақ (Kazakh)", "🇳🇵 नेपाली (Nepali)", "🇪🇸 Català (Catalan)",
        "🇧🇾 Беларуская (Belarusian)", "🇿🇦 Afrikaans", "🇦🇲 Հայերեն (Armenian)",
        "🇧🇦 Bosanski (Bosnian)", "🇪🇪 Eesti (Estonian)", "🇪🇸 Galego (Galician)",
        "🇮🇸 Íslenska (Icelandic)", "🇱🇻 Latviešu (Latvian)", "🇱🇹 Lietuvių (Lithuanian)",
        "🇲🇰 Македонски (Macedonian)", "🇳🇿 Māori (Maori)", "🇸🇮 Slovenščina (Slovenian)",
        "🇬🇧 Cymraeg (Welsh)",
    )

    /**
     * Keys are lowercase language codes as produced by the normalisation in deviceDefault. The
     * extra key "zh-tw" is never a locale's language, so it is reached only through the Chinese
     * branch below.
     */
    private val byCode: Map<String, String> = mapOf(
        "en" to "🇺🇸 English",
        "zh" to "🇨🇳 中文 (Chinese)",
        "zh-tw" to "🇹🇼 繁體中文 (Chinese Traditional)",
        "es" to "🇪🇸 Español (Spanish)",
        "fr" to "🇫🇷 Français (French)",
        "de" to "🇩🇪 Deutsch (German)",
        "ja" to "🇯🇵 日本語 (Japanese)",
        "ko" to "🇰🇷 한국어 (Korean)",
        "pt" to "🇧🇷 Português (Portuguese)",
        "ru" to "🇷🇺 Русский (Russian)",
        "ar" to "🇸🇦 العربية (Arabic)",
        "it" to "🇮🇹 Italiano (Italian)",
        "nl" to "🇳🇱 Nederlands (Dutch)",
        "hi" to "🇮🇳 हिन्दी (Hindi)",
        "tr" to "🇹🇷 Türkçe (Turkish)",
        "vi" to "🇻🇳 Tiếng Việt (Vietnamese)",
        "th" to "🇹🇭 ไทย (Thai)",
        "id" to "🇮🇩 Bahasa Indonesia (Indonesian)",
        "ms" to "🇲🇾 Bahasa Melayu (Malay)",
        "pl" to "🇵🇱 Polski (Polish)",
        "sv" to "🇸🇪 Svenska (Swedish)",
        "el" to "🇬🇷 Ελληνικά (Greek)",
        "uk" to "🇺🇦 Українська (Ukrainian)",
        "my" to "🇲🇲 မြန်မာ (Burmese)",
        "tl" to "🇵🇭 Filipino",
        "ro" to "🇷🇴 Română (Romanian)",
        "cs" to "🇨🇿 Čeština (Czech)",
        "sk" to "🇸🇰 Slovenčina (Slovak)",
        "hu" to "🇭🇺 Magyar (Hungarian)",
        "da" to "🇩🇰 Dansk (Danish)",
        "fi" to "🇫🇮 Suomi (Finnish)",
        "nb" to "🇳🇴 Norsk (Norwegian)",
        "bg" to "🇧🇬 Български (Bulgarian)",
        "hr" to "🇭🇷 Hrvatski (Croatian)",
        "ta" to "🇮🇳 தமிழ் (Tamil)",
        "fa" to "🇮🇷 فارسی (Persian)",
        "ur" to "🇵🇰 اردو (Urdu)",
        "he" to "🇮🇱 עברית (Hebrew)",
        "sw" to "🇰🇪 Kiswahili (Swahili)",
        "sr" to "🇷🇸 Српски (Serbian)",
        "mr" to "🇮🇳 मराठी (Marathi)",
        "kn" to "🇮🇳 ಕನ್ನಡ (Kannada)",
        "az" to "🇦🇿 Azərbaycan (Azerbaijani)",
        "kk" to "🇰🇿 Қазақ (Kazakh)",
        "ne" to "🇳🇵 नेपाली (Nepali)",
        "ca" to "🇪🇸 Català (Catalan)",
        "be" to "🇧🇾 Беларуская (Belarusian)",
        "af" to "🇿🇦 Afrikaans",
        "hy" to "🇦🇲 Հայերեն (Armenian)",
        "bs" to "🇧🇦 Bosanski (Bosnian)",
        "et" to "🇪🇪 Eesti (Estonian)",
        "gl" to "🇪🇸 Galego (Galician)",
        "is" to "🇮🇸 Íslenska (Icelandic)",
        "lv" to "🇱🇻 Latviešu (Latvian)",
        "lt" to "🇱🇹 Lietuvių (Lithuanian)",
        "mk" to "🇲🇰 Македонски (Macedonian)",
        "mi" to "🇳🇿 Māori (Maori)",
        "sl" to "🇸🇮 Slovenščina (Slovenian)",
        "cy" to "🇬🇧 Cymraeg (Welsh)",
    )

    /**
     * Pick the device's preferred language as one of [all], or English if unsupported.
     * A Chinese tag with "hant" or region TW/HK/MO → Traditional; any other zh → Simplified.
     */
    fun deviceDefault(): String {
        // Only the highest-priority locale is consulted, so if the first choice is unsupported the
        // result is English even when a later preferred locale would match.
        val locale = LocaleList.getDefault().get(0)
        // Map legacy or alternate language codes to the keys used in byCode.
        val code = when (val lang = locale.language.lowercase(Locale.US)) {
            "in" -> "id"
            "iw" -> "he"
            "no" -> "nb"
            "fil" -> "tl"
            else -> lang
        }
        // Chinese needs script or region as well as language, because both Chinese labels share
        // the language code zh.
        if (code == "zh") {
            // The script subtag shows up in the tag, for example "zh-Hant-SG", which lowercases to
            // contain "hant" and selects Traditional. Plain "zh-HK" has no script but matches by
            // region, while "zh-CN" or "zh-Hans" fails both tests and gets Simplified.
            val hant = locale.toLanguageTag().lowercase(Locale.US).contains("hant") ||
                locale.country.uppercase(Locale.US) in setOf("TW", "HK", "MO")
            // getValue throws if the key is absent, so "zh-tw" and "zh" must both stay in byCode.
            return if (hant) byCode.getValue("zh-tw") else byCode.getValue("zh")
        }
        // An unlisted code such as "eu" falls through to the English label. The English entry must
        // therefore remain in byCode, or getValue throws here.
        return byCode[code] ?: byCode.getValue("en")
    }
}
