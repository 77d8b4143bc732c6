package food.togo.mecora.ui.me

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import food.togo.mecora.data.L

suspend fun uploadPhoto(context: Context, uri: Uri, uploading: MutableState<Boolean>, avatar: MutableState<String>, error: MutableState<String>) {
    val url = uploadAvatar(context, uri)
    // Cleared on both outcomes; a null url counts as a failed upload.
    uploading.value = false
    if (url != null) avatar.value = url else error.value = L("Couldn't upload the photo. Try again.")
}
