// Stand-in for billing: everyone is on the free plan (study yes, create no, ask while free asks
// last) and nothing can be paid here. billing/verify, billing/topup and the Stripe endpoints always
// answer 402 with an error and no URL, so no purchase is ever granted. Only a test's own call to
// Backend.makePaid puts a user on the paid plan.
package food.togo.mecora.stubs

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal object Billing {
    fun entitlement(signedIn: Boolean, paid: Boolean, asksLeft: Int): JsonObject = buildJsonObject {
        put("signed_in", signedIn)
        put("subscribed", paid)
        put("ever_subscribed", false)
        put("in_trial", false)
        put("trial_days_left", 0)
        put("can_study", true)
        put("can_create", paid)
        put("can_ask", paid || asksLeft > 0)
        put("plan", if (paid) "monthly" else "free")
        put("ai_minutes_left", 0)
        put("monthly_minutes_left", 0)
        put("topup_minutes_left", 0)
        put("source", "")
        put("payment_issue", false)
    }

    /** Google Play purchase checks: never verified. */
    fun verify(): Pair<Int, JsonObject> =
        402 to buildJsonObject { put("ok", false); put("error", "Purchase not verified: payments are off on this server.") }

    /** Stripe checkout, change-plan and portal: no session, no URL. */
    fun stripe(): Pair<Int, JsonObject> =
        402 to buildJsonObject { put("ok", false); put("error", "Payments are not available on this server."); put("code", "unpaid") }
}
