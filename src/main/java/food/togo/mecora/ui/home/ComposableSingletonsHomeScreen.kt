package food.togo.mecora.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import food.togo.mecora.data.L

// Header item of the "Custom Course" section in the home list.
internal val lambda1: @Composable LazyItemScope.() -> Unit = { SectionHeader(title = L("Custom Course")) }

// Header item of the "Recommended" section in the home list.
internal val lambda2: @Composable LazyItemScope.() -> Unit = { SectionHeader(title = L("Recommended")) }
