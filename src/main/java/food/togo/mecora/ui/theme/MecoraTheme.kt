package food.togo.mecora.ui.theme

import androidx.compose.runtime.Composable

/** Access the resolved palette from anywhere: `MecoraTheme.current.purple`. */
object MecoraTheme {
    /**
     * Reads the palette from MecoraAppTheme; outside it, falls back to light.
     */
    val current: MecoraColors
        @Composable get() = LocalMecora.current
}
