/*
 * Renders the action row for a message menu, showing copy only when copyText is non-null and
 * delete only when onDelete is non-null, so the row can be empty.
 */
package food.togo.mecora.ui.chat

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import food.togo.mecora.R

@Composable
internal fun MessageRowMenu(
    copyText: String?,
    ctx: Context,
    onDelete: (() -> Unit)?,
    showMenu: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
) {
    Row {
        if (copyText != null) {
            // Sets showMenu false first so the menu closes on the same tap, then hands the text to
            // copyToClipboard.
            TextButton(onClick = { showMenu.value = false; copyToClipboard(ctx, copyText) }) {
                Text(ctx.getString(R.string.chat_message_copy))
            }
        }
        // onDelete is never invoked in this row; whether it is null only decides if the delete
        // button appears.
        if (onDelete != null) {
            // Deletion is confirmed in a separate dialog rather than performed here.
            TextButton(onClick = { showMenu.value = false; confirmDelete.value = true }) {
                Text(ctx.getString(R.string.chat_message_delete_action), color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
