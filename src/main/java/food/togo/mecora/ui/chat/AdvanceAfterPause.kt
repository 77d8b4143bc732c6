package food.togo.mecora.ui.chat

import androidx.compose.runtime.MutableState
import food.togo.mecora.data.DialogueLine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/** Auto-advance after a pause unless something else bumped the token meanwhile. */
internal suspend fun advanceAfterPause(tok: Int, advanceToken: MutableState<Int>,
    recognizer: PracticeRecognizer, lines: List<DialogueLine>, handle: Ref.ObjectRef<(() -> Unit)?>,
    feedback: MutableState<Pair<Boolean, String>?>, revealHint: MutableState<Boolean>,
    idx: MutableState<Int>) {
    // Fixed 1600 ms pause; it advances only if advanceToken still equals tok, so a newer action
    // cancels it.
    delay(1600)
    if (tok == advanceToken.value) nextLine(recognizer, lines, handle, advanceToken, feedback, revealHint, idx)
}
