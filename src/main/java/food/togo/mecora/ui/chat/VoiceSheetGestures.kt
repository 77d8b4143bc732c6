/*
 * Runs a press-and-hold voice gesture: each press asks onStart whether to begin, then follows that
 * same pointer until it lifts or leaves the event. While held, recording is true and cancelArmed
 * tracks whether the finger sits past the cancel distance; both reset before onEnd gets the final
 * cancel state.
 */
package food.togo.mecora.ui.chat

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUp

internal suspend fun PointerInputScope.awaitVoiceGestures(
    onStart: () -> Boolean,
    haptic: HapticFeedback,
    cancelPx: Float,
    onEnd: (Boolean) -> Unit,
    recording: MutableState<Boolean>,
    cancelArmed: MutableState<Boolean>,
) {
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        val started = onStart()
        // A refused start skips the states, haptics and onEnd entirely.
        if (!started) return@awaitEachGesture
        recording.value = true
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        var cancelled = false
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            // Dragging up further than cancelPx from the press point arms cancellation.
            val pastCancel = (down.position.y - change.position.y) > cancelPx
            // Haptics fire only when the threshold is crossed; with cancelPx 100, moving from 90
            // to 110 px above the press fires once.
            if (pastCancel != cancelled) {
                cancelled = pastCancel
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            }
            cancelArmed.value = pastCancel
            if (change.changedToUp() || !change.pressed) break
        }
        recording.value = false
        cancelArmed.value = false
        onEnd(cancelled)
    }
}
