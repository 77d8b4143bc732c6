package food.togo.mecora.ui.chat

import androidx.compose.runtime.MutableState
import food.togo.mecora.data.DialogueLine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/** Auto-advance after [durMs] unless something else bumped the token meanwhile. */
internal suspend fun advanceAfterDelay(durMs: Long, tok: Int, advanceToken: MutableState<Int>,
    recognizer: PracticeRecognizer, lines: List<DialogueLine>, handle: Ref.ObjectRef<(() -> Unit)?>,
    feedback: MutableState<Pair<Boolean, String>?>, revealHint: MutableState<Boolean>,
    idx: MutableState<Int>) {
    delay(durMs)
    // A bump of advanceToken during the wait means another action moved on, so this stale timer
    // does nothing.
    if (tok == advanceToken.value) nextLine(recognizer, lines, handle, advanceToken, feedback, revealHint, idx)
}
