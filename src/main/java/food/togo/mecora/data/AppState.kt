/*
 * Holds theme, translation visibility, native code and learning language as Compose observable
 * state, so composables that read them recompose when they change. load() copies the saved values
 * in from Session. chooseTheme and updateTranslations write both the state and Session, keeping
 * the two in step.
 */
package food.togo.mecora.data

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import food.togo.mecora.audio.AudioPlayer

object AppState {
    var themeMode by mutableStateOf("system")
        private set

    var showTranslations by mutableStateOf(true)
        private set

    var nativeCode by mutableStateOf("en")
        private set

    // Mirrors Session.learningLanguage.
    var learningLanguage by mutableStateOf("")
        private set

    fun load() {
        themeMode = Session.themeMode
        showTranslations = Session.showTranslations

        // When the native and learning languages share a non-empty English name, the learning
        // language is reset and saved: to the Chinese option if the native code is "en", otherwise
        // to English.
        if (Lang.englishName(Session.nativeLanguage).isNotEmpty() &&
            Lang.englishName(Session.nativeLanguage) == Lang.englishName(Session.learningLanguage)
        ) {
            Session.learningLanguage = if (Lang.nativeCode() == "en") {
                "\uD83C\uDDE8\uD83C\uDDF3 中文 (Chinese)"
            } else {
                "\uD83C\uDDFA\uD83C\uDDF8 English"
            }
        }

        nativeCode = Lang.nativeCode()
        learningLanguage = Session.learningLanguage
    }

    fun refreshNativeCode() {
        nativeCode = Lang.nativeCode()
        learningLanguage = Session.learningLanguage
        AudioPlayer.resetDefaultVoice()
    }

    fun chooseTheme(mode: String) {
        themeMode = mode
        Session.themeMode = mode
    }

    fun updateTranslations(on: Boolean) {
        showTranslations = on
        Session.showTranslations = on
    }

    /**
     * Any mode other than "dark" or "light", such as the default "system", follows the device
     * setting.
     */
    @Composable
    fun isDark(): Boolean = when (themeMode) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
}
