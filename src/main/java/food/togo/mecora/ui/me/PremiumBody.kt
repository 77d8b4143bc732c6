/*
 * Renders the premium page from three store flows (paywall copy and plans, the entitlement, and
 * top-up packs) and sends the main button to one of two payment paths chosen by build flags. With
 * IAP_ENABLED, a BillingManager bound to the hosting activity is built for the current pack list
 * and is started and closed with the composition. Its working, status, needsSignIn and price
 * values feed back into the page. With WEB_PAY, the private checkout and changePlan helpers call
 * the backend and share the webBusy state with the page. The chosen plan key is local state, and
 * productId turns it into a store product id before any purchase, price lookup or current-plan
 * test.
 */
package food.togo.mecora.ui.me

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import food.togo.mecora.BuildConfig
import food.togo.mecora.audio.AudioPlayer
import food.togo.mecora.billing.BillingManager
import food.togo.mecora.data.L
import food.togo.mecora.data.Session
import food.togo.mecora.data.Store
import food.togo.mecora.net.Net
import food.togo.mecora.net.StripeCheckoutRequest
import food.togo.mecora.net.StripeCheckoutResponse
import food.togo.mecora.ui.auth.PrimaryButton
import food.togo.mecora.ui.theme.MecoraTheme
import food.togo.mecora.ui.theme.hex

import kotlinx.coroutines.launch

/**
 * The Premium page: copy and plans from [Store.paywall], the state from [Store.ent]. Plans are paid
 * on the web (Stripe checkout, change plan, billing portal) when [BuildConfig.WEB_PAY], or through
 * Google Play ([BillingManager]) when [BuildConfig.IAP_ENABLED]. Shown in the Me tab and in the
 * paywall sheet; [onClose] leaves it.
 */
@Composable
fun PremiumBody(store: Store, onClose: () -> Unit) {
    val c = MecoraTheme.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each collected flow recomposes the page when it emits, so an entitlement refresh changes the
    // status card, labels and buttons with no other wiring.
    val paywall by store.paywall.collectAsState()
    val ent by store.ent.collectAsState()
    val packs by store.packs.collectAsState()
    val plans = paywall.plans
    // The plan that shows a saving is picked first, else the first plan.
    var chosen by remember(plans) { mutableStateOf(plans.entries.firstOrNull { it.value.save.isNotEmpty() }?.key ?: plans.keys.firstOrNull()) }
    // Kept as a MutableState rather than a delegated var so it can be handed to changePlan, which
    // clears it from its coroutine.
    val webBusy = remember { mutableStateOf(false) }
    // Holds the last web checkout failure. Choosing a plan, tapping a pack or pressing the main
    // button clears it, and it takes precedence over the billing status text.
    var webError by remember { mutableStateOf<String?>(null) }

    // Google Play billing exists only in the flavours that sell through it; it sells the packs too.
    val billing = remember(packs) {
        // Keyed on packs, so a new pack list builds a new manager, and the DisposableEffect below
        // closes the old one and starts the new. With no activity in the context chain, billing
        // stays null: pack rows are disabled and Restore purchases is hidden.
        if (BuildConfig.IAP_ENABLED) ctx.findActivity()?.let { BillingManager(it, { store.fetchEntitlement() }, onClose, packs.map { p -> p.id }) } else null
    }
    // Keyed on the manager instance, so each start pairs with the close of that same instance.
    DisposableEffect(billing) {
        billing?.start()
        // Closes billing when the effect leaves composition. A null manager does nothing.
        onDispose { billing?.close() }
    }
    // The entitlement is refreshed each time the page opens.
    LaunchedEffect(Unit) { store.fetchEntitlementNow() }
    // Google Play refused a purchase without an account: sign in first, as the guest's button does.
    LaunchedEffect(billing?.needsSignIn) { if (billing?.needsSignIn == true) { billing.needsSignIn = false; onClose(); store.requestSignIn() } }

    // A trial counts as premium, so the status card shows and the voice-quota warning hides for
    // trial users too.
    val premium = ent.subscribed || ent.inTrial
    // Merges both payment paths into one flag that drives the button spinner and disables pack and
    // restore taps.
    val busy = webBusy.value || billing?.working == true

    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("👑", fontSize = 30.sp)
            Spacer(Modifier.weight(1f))
            Icon(
                Icons.Filled.Close, L("Close"), tint = c.ink3,
                modifier = Modifier.size(26.dp).clip(RoundedCornerShape(50)).clickable { onClose() },
            )
        }
        Spacer(Modifier.height(8.dp))
        // An empty header title falls back to the localized default, while an empty subtitle is
        // left out entirely.
        Text(paywall.headerTitle.ifEmpty { L("Go Premium") }, color = c.ink, fontSize = 26.sp, fontWeight = FontWeight.Black)
        if (paywall.headerSubtitle.isNotEmpty()) {
            Text(paywall.headerSubtitle, color = c.ink3, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        }

        // The tts endpoint refused to speak (402): the free voice time is used up.
        if (AudioPlayer.voiceQuotaHit && !premium) Text(L("You've used up your free voice time."), color = c.red, fontSize = 14.sp)

        if (premium) {
            Spacer(Modifier.height(14.dp))
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(c.purpleSoft).padding(14.dp),
            ) {
                // A trial without a subscription shows the days left. A subscriber sees the plan
                // name even if inTrial is also true.
                Text(
                    if (ent.inTrial && !ent.subscribed) L("Free trial") + " · ${ent.trialDaysLeft} " + L("days left")
                    else L("You're Premium") + " · " + ent.plan,
                    color = c.purple, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                )
                // take(10) keeps only the first ten characters of the expiry string, and a shorter
                // string is shown whole.
                ent.expiresAt?.let { Text(L("Renews or ends on") + " " + it.take(10), color = c.ink2, fontSize = 13.sp) }
                if (ent.paymentIssue) Text(L("There's a problem with your payment."), color = hex("E24C4C"), fontSize = 13.sp)
            }
        }

        // Spacers are added only before non-empty lists, so a paywall without features or includes
        // leaves no gap.
        if (paywall.features.isNotEmpty()) Spacer(Modifier.height(16.dp))
        paywall.features.forEach { f ->
            Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
                Text("✓", color = c.purple, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(10.dp))
                Text(f, color = c.ink, fontSize = 15.sp)
            }
        }
        if (paywall.includes.isNotEmpty()) Spacer(Modifier.height(12.dp))
        paywall.includes.forEach { inc ->
            Column(Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(12.dp)).background(c.card).padding(12.dp)) {
                Text(inc.title, color = c.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                if (inc.sub.isNotEmpty()) Text(inc.sub, color = c.ink3, fontSize = 13.sp)
            }
        }

        Spacer(Modifier.height(16.dp))
        plans.forEach { (key, plan) ->
            val on = key == chosen
            // Matches whichever form ent.plan holds. For example, key "monthly" counts as current
            // when ent.plan is "monthly" or "mecora_monthly".
            val current = ent.subscribed && (ent.plan == key || ent.plan == productId(key))
            Row(
                Modifier.fillMaxWidth().padding(vertical = 5.dp)
                    .clip(RoundedCornerShape(15.dp)).background(c.card)
                    .border(if (on) 2.dp else 1.dp, if (on) c.purple else c.line, RoundedCornerShape(15.dp))
                    .clickable { chosen = key; webError = null }
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    // The Play price for the product id wins when billing has one; otherwise the
                    // paywall price shows. For example, price "$4.99" with unit "month" reads
                    // "$4.99 / month", and an empty unit adds nothing.
                    Text(
                        (billing?.price(productId(key)) ?: plan.price) + if (plan.unit.isNotEmpty()) " / " + plan.unit else "",
                        color = c.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                    )
                    if (plan.sub.isNotEmpty()) Text(plan.sub, color = c.ink3, fontSize = 13.sp)
                }
                // The current-plan label replaces the saving badge, so a subscribed plan never
                // shows both.
                if (current) {
                    Text(L("Current plan"), color = c.ink3, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                } else if (plan.save.isNotEmpty()) {
                    Text(
                        plan.save,
                        modifier = Modifier.clip(RoundedCornerShape(50)).background(c.purpleSoft).padding(horizontal = 8.dp, vertical = 3.dp),
                        color = c.purple, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }
        }

        // Practice-time packs, bought through Google Play where it sells them.
        if (packs.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text(L("Top-up packs"), color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        packs.forEach { p ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 5.dp).clip(RoundedCornerShape(15.dp)).background(c.card)
                    .clickable(enabled = billing != null && !busy) { webError = null; billing?.buyPack(p.id) }.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The localized template's %d is replaced by plain string substitution, so 30
                // study minutes reads "30 min".
                Text(L("%d min").replace("%d", p.studyMinutes.toString()), Modifier.weight(1f), color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // As with plans, the Play price wins over the pack's own price when billing knows
                // the id.
                Text(billing?.price(p.id) ?: p.price, color = c.purple, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }

        // The web error wins over the billing status. An empty billing status counts as none, so
        // no blank status line is drawn.
        val status = webError ?: billing?.status?.takeIf { it.isNotEmpty() }
        status?.let { Spacer(Modifier.height(10.dp)); Text(it, color = c.ink2, fontSize = 13.5.sp) }

        Spacer(Modifier.height(16.dp))
        // Copied to a local so the enablement checks and the click handler below all see the same
        // key.
        val key = chosen
        val onCurrent = key != null && ent.subscribed && (ent.plan == key || ent.plan == productId(key))
        // Being signed in is judged only by a stored session token.
        val signedIn = Session.token != null
        // A guest can always press the button, since it leads to sign-in. A signed-in user needs a
        // chosen plan that is not the current one: signed in on monthly with monthly chosen, the
        // button is disabled.
        val enabled = !signedIn || (key != null && !onCurrent)
        PrimaryButton(
            when {
                // The order matters: guest first, then the current plan, then a subscriber
                // choosing another plan, else a new purchase.
                !signedIn -> L("Sign in to subscribe")
                onCurrent -> L("Current plan")
                ent.subscribed -> L("Change plan")
                else -> L("Continue")
            },
            enabled = enabled, loading = busy,
        ) {
            webError = null
            // A purchase belongs to an account, so a guest signs in first.
            if (!signedIn || key == null) { onClose(); store.requestSignIn(); return@PrimaryButton }
            val target = productId(key)
            // IAP takes precedence when both flags are set. With neither flag set, the press only
            // clears the error.
            if (BuildConfig.IAP_ENABLED) {
                // A subscriber switches plan and anyone else buys. A null billing manager makes
                // this do nothing, with no error shown.
                if (ent.subscribed) billing?.changePlan(target) else billing?.buy(target)
            } else if (BuildConfig.WEB_PAY) {
                // Set before launching so the spinner shows at once. changePlan clears it in its
                // finally block; the checkout branch clears it once checkout returns, then
                // refreshes the entitlement.
                webBusy.value = true
                if (ent.subscribed) scope.launch { changePlan(target, store, webBusy) }
                else scope.launch { webError = checkout(ctx, target); webBusy.value = false; store.fetchEntitlement() }
            }
        }

        // Shown only on web-pay builds, to signed-in users who are subscribed now or were
        // subscribed before.
        if (BuildConfig.WEB_PAY && signedIn && (ent.subscribed || ent.everSubscribed)) {
            Spacer(Modifier.height(12.dp))
            Text(
                L("Manage billing"),
                modifier = Modifier.align(Alignment.CenterHorizontally).clickable {
                    // Pulls the customer-portal URL from the API and opens it.
                    scope.launch {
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
                },
                color = c.purple, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            )
        }
        // The smart cast on the val lets the click below call billing without a null check.
        if (billing != null) {
            Spacer(Modifier.height(12.dp))
            Text(
                L("Restore purchases"),
                modifier = Modifier.align(Alignment.CenterHorizontally).clickable(enabled = !busy) { billing.restorePurchases() },
                color = c.purple, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            )
        }
        // Footnote text comes from the paywall and is skipped when empty.
        if (paywall.footnote.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            Text(paywall.footnote, color = c.ink3, fontSize = 12.sp)
        }
        // Bottom padding keeps the last item clear of the scroll end.
        Spacer(Modifier.height(24.dp))
    }
}

/** The store product of a paywall plan key: "monthly" → "mecora_monthly". */
private fun productId(key: String): String = if (key.startsWith("mecora_")) key else "mecora_$key"

/** Starts a Stripe checkout for [productId] and opens its page; returns the error to show, or null. */
private suspend fun checkout(ctx: Context, productId: String): String? {
    // Any exception, including one from startActivity, becomes the generic message.
    return try {
        val r = Net.api.stripeCheckout(StripeCheckoutRequest(productId))
        val url = r.body()?.url
        if (r.isSuccessful && !url.isNullOrBlank()) {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            // Null tells the caller there is no error to show.
            null
        } else {
            // The server's reason, from the body or the error body, wins over the generic text.
            val err = r.body()?.error ?: r.errorBody()?.string()?.let {
                // The error body is decoded as a StripeCheckoutResponse to read its error field. A
                // body that fails to parse yields null, so the generic text is used.
                runCatching { Net.json.decodeFromString(StripeCheckoutResponse.serializer(), it).error }.getOrNull()
            }
            err ?: L("Couldn't start checkout. Try again.")
        }
    } catch (_: Exception) {
        L("Couldn't start checkout. Try again.")
    }
}

// Asks the backend to switch the Stripe plan to `target`, then refreshes the entitlement on success.
private suspend fun changePlan(
    target: String,
    store: Store,
    webBusy: MutableState<Boolean>,
) {
    try {
        // Reuses the checkout request type, carrying only the target product id.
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

/** The activity behind a Compose context, which Google Play billing needs to open its flow. */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
