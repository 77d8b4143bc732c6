package food.togo.mecora.ui.me

import androidx.compose.runtime.MutableState
import food.togo.mecora.data.L
import food.togo.mecora.data.Session
import food.togo.mecora.net.Net
import food.togo.mecora.net.UpdateProfileRequest

suspend fun saveProfile(onClose: () -> Unit, name: String, email: String, avatar: MutableState<String>, saving: MutableState<Boolean>, error: MutableState<String>) {
    val r = runCatching {
        // A blank avatar is sent as null, not as an empty string.
        Net.api.updateProfile(UpdateProfileRequest(name, email, avatar.value.takeIf { it.isNotBlank() }))
    }.getOrNull()
    saving.value = false
    // A thrown call, a non-success status or a body without a user all lead to the error below.
    val u = r?.takeIf { it.isSuccessful }?.body()?.user
    if (u != null) {
        Session.userName = u.name
        Session.userEmail = u.email
        Session.userAvatar = u.avatar ?: ""
        onClose()
    } else {
        error.value = L("Couldn't save. That email may already be in use.")
    }
}
