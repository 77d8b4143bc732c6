package food.togo.mecora.ui.chat

import androidx.compose.foundation.gestures.PressGestureScope

/** Press-to-talk: runs [onPressStart] on press and [onPressEnd] on release. */
internal suspend fun PressGestureScope.handlePress(onPressStart: () -> Unit, onPressEnd: () -> Unit) {
    onPressStart()
    // onPressEnd runs whether the press was released or cancelled.
    tryAwaitRelease(); onPressEnd()
}
