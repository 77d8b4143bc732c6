package food.togo.mecora.ui.me

import android.content.Context
import android.content.Intent
import android.net.Uri

import food.togo.mecora.net.Net

import kotlinx.coroutines.CoroutineScope

/** Pulls the customer-portal URL from the API and opens it. */
class OpenBillingAction(private val ctx: Context) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A thrown exception, a non-success response or a blank URL leaves the user on this screen
        // with nothing shown.
        try {
            val r = Net.api.stripePortal()
            val url = r.body()?.url
            if (r.isSuccessful && !url.isNullOrBlank()) {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        } catch (e: Exception) {
        }
    }
}
