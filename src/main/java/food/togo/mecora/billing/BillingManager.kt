/*
 * Wraps a Play Billing client for the subscription plans and one-time packs, and exposes its
 * progress as Compose state for the UI. start connects, loads product details into products and
 * replays owned purchases, while buy, buyPack and changePlan open a purchase flow whose result
 * comes back through listener. Every purchased item goes through handle, which sends packs to
 * handlePack; both check the purchase with the server on an IO coroutine and then acknowledge or
 * consume it. They switch to the main thread to update status and working and to call the
 * callbacks. pendingAction is the shared state that tells them whether the user started the flow
 * or it is a silent background replay, and it is reset to NONE when each check finishes.
 */
package food.togo.mecora.billing

import android.app.Activity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import food.togo.mecora.data.BillingVerifyRequest
import food.togo.mecora.data.L
import food.togo.mecora.data.Session
import food.togo.mecora.net.Net
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Google Play Billing: the Premium subscription plus consumable practice packs.
 *
 * Subscriptions are the `mecora_monthly` / `mecora_quarterly` / `mecora_yearly`
 * products; packs are the one-time products passed in as `packIds`. SUBS and INAPP
 * are two separate queries.
 *
 * Every purchased item is verified server-side before it counts:
 * - Subscription → verify, then acknowledge.
 * - Pack → top-up verify, then consume — only after the server confirmed the grant.
 *
 * Buys attach obfuscatedAccountId = SHA-256(email) and refuse to launch unless signed in.
 */
class BillingManager(
    private val activity: Activity,
    private val onEntitlementChanged: () -> Unit,
    private val onPurchased: () -> Unit = {},
    private val packIds: List<String> = emptyList(),
) {
    companion object {
        /**
         * Queried as SUBS products; in handle, any purchased id not listed in packIds takes the
         * subscription path.
         */
        val PRODUCT_IDS = listOf("mecora_monthly", "mecora_quarterly", "mecora_yearly")
    }

    // Which user action is in progress: BUY or RESTORE makes verification show progress and
    // messages, while NONE marks a silent replay from start.
    private enum class Action { NONE, BUY, RESTORE }
    private var pendingAction = Action.NONE

    // Filled by both queries in queryProducts and keyed by product id; entries are added or
    // overwritten, never removed, and the map stays empty until a query succeeds.
    var products by mutableStateOf<Map<String, ProductDetails>>(emptyMap())
        private set
    // Localized message for the UI; an empty string means nothing to show.
    var status by mutableStateOf("")
        private set
    // True from the launch of a flow until it is cancelled, fails or finishes verifying.
    var working by mutableStateOf(false)
        private set
    /** True after a buy was refused because no account is signed in. */
    var needsSignIn by mutableStateOf(false)

    /** The active Google Play subscription purchase (its token is the replacement
     *  token needed to switch to another plan). Null when no active purchase is known. */
    var activePurchase by mutableStateOf<Purchase?>(null)
        private set

    // Receives the results of launched flows. On OK each purchase is passed to handle, and the
    // last one in state PURCHASED becomes activePurchase.
    private val listener = PurchasesUpdatedListener { result, list ->
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> list?.forEach {
                if (it.purchaseState == Purchase.PurchaseState.PURCHASED) activePurchase = it
                handle(it)
            }
            // A user cancel clears the message instead of reporting a failure.
            BillingClient.BillingResponseCode.USER_CANCELED -> { working = false; status = "" }
            else -> { working = false; status = L("Purchase failed.") }
        }
    }

    // Pending one-time purchases are enabled, so a pack can arrive as PENDING; handle ignores it
    // until a later update or replay shows it as PURCHASED.
    private val client: BillingClient =
        BillingClient.newBuilder(activity).setListener(listener)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            ).build()

    // If the client is already connected, queryProducts and restore run at once; otherwise they
    // run only after setup reports OK. A failed setup or a disconnect does nothing, so the caller
    // must call start again.
    fun start() {
        if (client.isReady) { queryProducts(); restore(); return }
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(r: BillingResult) {
                if (r.responseCode == BillingClient.BillingResponseCode.OK) { queryProducts(); restore() }
            }
            override fun onBillingServiceDisconnected() {}
        })
    }

    // Any exception thrown while ending the connection is swallowed.
    fun close() { runCatching { client.endConnection() } }

    /** The non-offer base plan of a subscription product. */
    private fun baseOffer(pd: ProductDetails) =
        pd.subscriptionOfferDetails?.firstOrNull { it.offerId == null }
            ?: pd.subscriptionOfferDetails?.firstOrNull()

    /** Localized price string (e.g. "$11.99") for a product's base plan. */
    fun price(productId: String): String? {
        // Returns null until the product's details have loaded. Packs have
        // oneTimePurchaseOfferDetails and return its price. Subscriptions have none and fall
        // through, so a base plan with, for example, a trial phase followed by a recurring phase
        // reports the recurring price.
        val pd = products[productId] ?: return null
        // Pack (INAPP): the one-time offer's formatted price.
        pd.oneTimePurchaseOfferDetails?.formattedPrice?.let { return it }
        // Subscription: the final pricing phase of the base plan.
        return baseOffer(pd)
            ?.pricingPhases?.pricingPhaseList?.lastOrNull()?.formattedPrice
    }

    /** A stable, non-email account id sent to Google Play: a one-way SHA-256
     *  pseudonym of the signed-in email. Null when no email is known. */
    private fun obfuscatedAccountId(): String? {
        val e = Session.userEmail.trim().lowercase()
        if (e.isEmpty()) return null
        // SHA-256 gives 32 bytes, and "%02x" turns each into two hex digits, so the string is 64
        // characters and take(64) keeps all of it.
        val hex = MessageDigest.getInstance("SHA-256").digest(e.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return hex.take(64)
    }

    /** Buying requires a signed-in account: otherwise shows a sign-in prompt,
     *  sets `needsSignIn` and returns false before the flow ever opens. */
    private fun requireSignIn(): Boolean {
        if (Session.token != null) return true
        status = L("Please sign in first, then subscribe — the purchase is tied to your account.")
        needsSignIn = true
        return false
    }

    // serverReason returns this same string for HTTP 401, and handle and handlePack compare
    // against it with equality to decide whether to set needsSignIn.
    private val signInReason get() = L("sign in to this account to activate it")

    // Returns without any message if the product has not loaded or has no offer. pendingAction is
    // set before launching so that the listener's handle call reports the result instead of
    // staying silent.
    fun buy(productId: String) {
        if (!requireSignIn()) return
        val pd = products[productId] ?: return
        val offer = baseOffer(pd) ?: return
        pendingAction = Action.BUY; working = true; status = ""
        val b = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(pd).setOfferToken(offer.offerToken).build()))
        obfuscatedAccountId()?.let { b.setObfuscatedAccountId(it) }
        client.launchBillingFlow(activity, b.build())
    }

    // Both queries are asynchronous and may finish in either order; each one merges into the
    // current map with +, so neither drops the other's entries. A failed query leaves the map
    // unchanged.
    private fun queryProducts() {
        client.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(
                PRODUCT_IDS.map { QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(BillingClient.ProductType.SUBS).build() }
            ).build()
        ) { r, pl ->
            if (r.responseCode == BillingClient.BillingResponseCode.OK)
                products = products + pl.productDetailsList.associateBy { it.productId }
        }
        // The INAPP query is skipped when there are no pack ids.
        if (packIds.isNotEmpty()) client.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(
                packIds.map { QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(BillingClient.ProductType.INAPP).build() }
            ).build()
        ) { r, pl ->
            if (r.responseCode == BillingClient.BillingResponseCode.OK)
                products = products + pl.productDetailsList.associateBy { it.productId }
        }
    }

    // Unlike buy, this reports a missing product and passes no offer token, because one-time
    // products take none here.
    fun buyPack(productId: String) {
        if (!requireSignIn()) return
        val pd = products[productId] ?: run {
            status = L("This pack isn't available yet."); return
        }
        pendingAction = Action.BUY; working = true; status = ""
        val b = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(pd).build()))
        obfuscatedAccountId()?.let { b.setObfuscatedAccountId(it) }
        client.launchBillingFlow(activity, b.build())
    }

    /** A pack purchase — verify server-side, then consume (replenishable) so it
     *  can be bought again. Never consume before the grant is confirmed. */
    private fun handlePack(p: Purchase, sku: String) {
        // Silent when no user action is pending, as in the replay from restore at start.
        val silent = pendingAction == Action.NONE
        if (!silent) { status = L("Verifying…"); working = true }
        CoroutineScope(Dispatchers.IO).launch {
            var ok = false; var err = ""
            try {
                // Packs use the top-up endpoint; subscriptions use billingVerify in handle.
                val resp = Net.api.billingTopup(BillingVerifyRequest(sku, p.purchaseToken))
                ok = resp.isSuccessful
                if (!ok) err = serverReason(resp.code(), resp.errorBody()?.string())
            } catch (_: Exception) { err = L("no connection") }
            withContext(Dispatchers.Main) {
                if (ok) {
                    // The server confirmed the grant — now free the purchase for re-buying.
                    client.consumeAsync(ConsumeParams.newBuilder()
                        .setPurchaseToken(p.purchaseToken).build()) { _, _ -> }
                    working = false
                    if (!silent) status = L("Practice time added — your AI chat is back on! 🎉")
                    onEntitlementChanged()
                } else if (!silent) {
                    working = false
                    status = L("Couldn't activate the purchase: ") + err + " " +
                        L("Tap Restore purchases to try again.")
                    if (err == signInReason) needsSignIn = true
                }
                pendingAction = Action.NONE
            }
        }
    }

    // pendingAction is left as it is, so at start this runs silently. activePurchase is replaced
    // by the first PURCHASED subscription, or null if there is none, and every returned purchase
    // is handled.
    private fun restore() {
        client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        ) { r, purchases ->
            if (r.responseCode == BillingClient.BillingResponseCode.OK) {
                activePurchase = purchases.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                purchases.forEach { handle(it) }
            }
        }
        // Replay every unconsumed pack purchase so a grant that didn't complete
        // after the purchase itself succeeded is retried.
        if (packIds.isNotEmpty()) client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        ) { r, purchases ->
            if (r.responseCode == BillingClient.BillingResponseCode.OK) purchases.forEach { handle(it) }
        }
    }

    // Needs the target product loaded, a base offer and a known activePurchase token.
    // WITH_TIME_PRORATION lets Play replace the old plan at once, crediting its remaining time.
    fun changePlan(newProductId: String) {
        val pd = products[newProductId] ?: run {
            status = L("Couldn't reach Google Play. Try again."); return
        }
        val offer = baseOffer(pd) ?: return
        val currentToken = activePurchase?.purchaseToken ?: run {
            status = L("No active subscription found. Tap Restore purchases first."); return
        }
        pendingAction = Action.BUY; working = true; status = ""
        val b = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(pd).setOfferToken(offer.offerToken).build()))
        obfuscatedAccountId()?.let { b.setObfuscatedAccountId(it) }
        client.launchBillingFlow(activity, b
            .setSubscriptionUpdateParams(
                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(currentToken)
                    .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
                    .build()
            ).build()
        )
    }

    // Restores subscriptions only, and only the first PURCHASED one; packs are replayed only by
    // restore. Success reports "Purchases restored." through the RESTORE case in handle.
    fun restorePurchases() {
        pendingAction = Action.RESTORE; working = true; status = L("Restoring…")
        client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        ) { r, purchases ->
            if (r.responseCode != BillingClient.BillingResponseCode.OK) {
                working = false; status = L("Couldn't reach Google Play. Try again.")
            } else {
                val p = purchases.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                if (p != null) handle(p) else { working = false; status = L("No purchases to restore.") }
            }
        }
    }

    private fun handle(p: Purchase) {
        // PENDING or other non-purchased states are ignored; the listener or a later restore
        // delivers them again.
        if (p.purchaseState != Purchase.PurchaseState.PURCHASED) return
        // Only the first product id of the purchase is checked or sent.
        val sku = p.products.firstOrNull() ?: return
        if (sku in packIds) { handlePack(p, sku); return }
        val silent = pendingAction == Action.NONE
        if (!silent) { status = L("Verifying…"); working = true }
        CoroutineScope(Dispatchers.IO).launch {
            var ok = false; var err = ""
            try {
                val resp = Net.api.billingVerify(BillingVerifyRequest(sku, p.purchaseToken))
                ok = resp.isSuccessful
                if (!ok) err = serverReason(resp.code(), resp.errorBody()?.string())
            } catch (_: Exception) { err = L("no connection") }
            if (ok) {
                // Acknowledgement runs from the IO coroutine before switching to Main, is skipped
                // if already done, and its result is ignored.
                if (!p.isAcknowledged)
                    client.acknowledgePurchase(
                        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.purchaseToken).build()
                    ) {}
                withContext(Dispatchers.Main) {
                    working = false
                    // Every case calls onEntitlementChanged; only BUY also calls onPurchased.
                    when (pendingAction) {
                        Action.BUY -> {
                            status = L("Subscription activated — welcome to Premium! 🎉")
                            onEntitlementChanged()
                            onPurchased()
                        }
                        Action.RESTORE -> { status = L("Purchases restored."); onEntitlementChanged() }
                        Action.NONE -> { status = ""; onEntitlementChanged() }
                    }
                    pendingAction = Action.NONE
                }
            } else withContext(Dispatchers.Main) {
                // Unlike handlePack, a failure clears working and can set needsSignIn even when
                // silent; only the status message is withheld.
                working = false
                if (!silent) status = L("Couldn't activate the purchase: ") + err + " " +
                    L("Tap Restore purchases to try again.")
                if (err == signInReason) needsSignIn = true
                pendingAction = Action.NONE
            }
        }
    }

    /** The error string the verify endpoints return, or an HTTP-code fallback. */
    private fun serverReason(code: Int, body: String?): String {
        // A 401 always maps to the sign-in reason, whatever the body says.
        if (code == 401) return signInReason
        // Takes the first "error" string value from the body: {"error":"token expired"} gives
        // "token expired". A missing body, no match or a blank value gives, for example, "HTTP
        // 500".
        val msg = body?.let { Regex("\"error\"\\s*:\\s*\"([^\"]+)\"").find(it)?.groupValues?.getOrNull(1) }
        return if (!msg.isNullOrBlank()) msg else "HTTP $code"
    }
}
