package food.togo.mecora.ui.me

import androidx.compose.runtime.MutableState
import food.togo.mecora.data.L
import food.togo.mecora.data.Session
import food.togo.mecora.data.Store
import food.togo.mecora.net.Net

suspend fun deleteAccount(store: Store, error: MutableState<String>) {
    // A thrown call counts as failure, so the session is kept and only the error shows.
    val ok = runCatching { Net.api.deleteAccount().isSuccessful }.getOrDefault(false)
    if (ok) {
        Session.signOut()
        store.requestSignIn()
    } else {
        error.value = L("Couldn't delete the account. Try again.")
    }
}
