/*
 * Immutable snapshot of the user's sign-in, subscription, trial and minute balances; its defaults
 * describe a signed-out free user.
 */
package food.togo.mecora.data

/**
 * autoRenew and expiresAt default to null, which keeps an unknown value distinct from false or a
 * set date.
 */
data class EntState(
    val signedIn: Boolean = false,
    val subscribed: Boolean = false,
    /** Whether the user has ever been subscribed. */
    val everSubscribed: Boolean = false,
    val inTrial: Boolean = false,
    val trialDaysLeft: Int = 0,
    val plan: String = "free",
    val expiresAt: String? = null,
    /** Minute balances. */
    val aiMinutesLeft: Int = 0,
    val monthlyMinutesLeft: Int = 0,
    val topupMinutesLeft: Int = 0,
    val source: String = "",
    val autoRenew: Boolean? = null,
    val paymentIssue: Boolean = false,
)
