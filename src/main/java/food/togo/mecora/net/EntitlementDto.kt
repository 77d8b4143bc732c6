/*
 * Describes an account's entitlement state, decoded from JSON by kotlinx.serialization, with
 * snake_case keys mapped onto camelCase properties. Every property has a default, so a payload
 * missing a key still decodes.
 */
package food.togo.mecora.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults lean toward denial: an absent key leaves canStudy, canCreate and canAsk false, minutes
 * at zero and plan "free". autoRenew alone is nullable, so "not sent" stays distinct from false.
 */
@Serializable
data class EntitlementDto(
    @SerialName("signed_in") val signedIn: Boolean = false,
    val subscribed: Boolean = false,
    @SerialName("ever_subscribed") val everSubscribed: Boolean = false,
    @SerialName("in_trial") val inTrial: Boolean = false,
    @SerialName("trial_days_left") val trialDaysLeft: Int = 0,
    @SerialName("can_study") val canStudy: Boolean = false,
    @SerialName("can_create") val canCreate: Boolean = false,
    @SerialName("can_ask") val canAsk: Boolean = false,
    val plan: String = "free",
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("ai_minutes_left") val aiMinutesLeft: Int = 0,
    @SerialName("monthly_minutes_left") val monthlyMinutesLeft: Int = 0,
    @SerialName("topup_minutes_left") val topupMinutesLeft: Int = 0,
    val source: String = "",
    @SerialName("auto_renew") val autoRenew: Boolean? = null,
    @SerialName("payment_issue") val paymentIssue: Boolean = false,
)
