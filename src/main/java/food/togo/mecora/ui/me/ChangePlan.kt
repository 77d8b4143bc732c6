package food.togo.mecora.ui.me

import androidx.compose.runtime.MutableState

import food.togo.mecora.data.Store
import food.togo.mecora.net.Net
import food.togo.mecora.net.StripeCheckoutRequest

// Asks the backend to switch the Stripe plan to `target`, then refreshes the entitlement on success.
private suspend fun changePlan(
    target: String,
    store: Store,
    webBusy: MutableState<Boolean>,
) {
    try {
        val resp = Net.api.stripeChangePlan(StripeCheckoutRequest(target))
        // A failed response leaves the entitlement unchanged.
        if (resp.isSuccessful) store.fetchEntitlement()
    } catch (_: Exception) {
        // Errors are ignored; the busy flag is cleared below.
    } finally {
        // This runs on success, failure or a thrown exception, so the busy flag is always cleared.
        webBusy.value = false
    }
}
