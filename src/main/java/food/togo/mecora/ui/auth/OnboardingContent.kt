/*
 * Renders the onboarding screen where the user picks a spoken and a learned language, reading and
 * writing state objects handed in by the caller. Tapping either language field only records which
 * field is being picked by setting pickingState to "native" or "learning". The start button is
 * enabled only when both values are set, they differ and availOK accepts the learning value.
 * Pressing it copies both values into Session, marks onboarding done, refreshes AppState's native
 * code and then calls onDone, in that order.
 */
package food.togo.mecora.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import food.togo.mecora.data.AppState
import food.togo.mecora.data.L
import food.togo.mecora.data.Lang
import food.togo.mecora.data.Session
import food.togo.mecora.ui.theme.MecoraColors

/** Onboarding — pick what you speak and what you learn. */
class OnboardingContent(
    private val c: MecoraColors,
    private val onDone: () -> Unit,
    private val nativeState: MutableState<String>,
    private val pickingState: MutableState<String?>,
    private val learningState: MutableState<String>,
    private val availState: MutableState<Set<String>>,
) {
    /**
     * An extension on BoxWithConstraintsScope so that maxHeight, the available height of the
     * enclosing box, can size the column below.
     */
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // The minimum height set after verticalScroll keeps the column at least one screen tall,
        // so the weighted spacer can push the button toward the bottom, while taller content still
        // scrolls.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).heightIn(min = maxHeight)
                .statusBarsPadding().padding(24.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            // Reading the states here ties this composition to them, so a new pick redraws the
            // fields and re-evaluates canGo.
            val nativeValue = nativeState.value
            val learningValue = learningState.value
            Spacer(Modifier.height(24.dp))
            Text(L("Welcome to Mecora \uD83D\uDC4B"), color = c.ink, fontSize = 30.sp, fontWeight = FontWeight.Black)
            Text(L("Pick your languages and we'll tailor your lessons."), color = c.ink3, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Box(Modifier.padding(top = 6.dp).size(44.dp, 5.dp).clip(RoundedCornerShape(50)).background(c.purple))
            Spacer(Modifier.height(30.dp))

            FieldLabel(L("I speak"))
            // An empty string means no choice yet and shows the placeholder instead.
            LanguageField(Icons.Filled.RecordVoiceOver, nativeValue.ifEmpty { "Choose…" }) { pickingState.value = "native" }
            Spacer(Modifier.height(20.dp))
            FieldLabel(L("I want to learn"))
            LanguageField(Icons.Filled.Language, learningValue.ifEmpty { "Choose…" }) { pickingState.value = "learning" }

            Spacer(Modifier.weight(1f))
            // For example, picking the same code for both fields keeps the button disabled, even
            // though both values are non-empty.
            val canGo = nativeValue.isNotEmpty() && learningValue.isNotEmpty()
                    && nativeValue != learningValue && availOK(learningValue)
            PrimaryButton(L("Start learning"), enabled = canGo) {
                // Reads the states at click time rather than the values captured during
                // composition.
                Session.nativeLanguage = nativeState.value
                Session.learningLanguage = learningState.value
                Session.onboarded = true
                // Runs after the Session writes, so it can see the newly chosen native language.
                AppState.refreshNativeCode()
                onDone()
            }
            Spacer(Modifier.height(20.dp))
        }
    }

    // Whether the chosen language is among the available ones (an empty set means nothing is known yet).
    private fun availOK(code: String): Boolean {
        val avail = availState.value
        // Compares the language's English name, not its code, with the set; an empty set accepts
        // any code.
        return avail.isEmpty() || Lang.englishName(code) in avail
    }
}
