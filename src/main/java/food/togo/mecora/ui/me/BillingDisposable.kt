package food.togo.mecora.ui.me

import androidx.compose.runtime.DisposableEffectResult

import food.togo.mecora.billing.BillingManager

/**
 * Closes billing when the effect leaves composition. A null manager does nothing.
 */
private class BillingDisposable(
    private val billing: BillingManager?,
) : DisposableEffectResult {
    override fun dispose() {
        billing?.close()
    }
}
